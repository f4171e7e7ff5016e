package app.core;

/**
 * A unit of work run by the TaskPool: doInBackground on a worker thread, then onPostExecute with
 * its result, or the ErrorListener when it throws. The key names the manga, so that
 * AppHelper.cancelTask can find and cancel the tasks of one manga.
 */
public abstract class DownloadTask<I, O> implements Runnable {
    public enum Priority {LOW, NORMAL, HIGH}

    public enum TaskState {PENDING, EXECUTING, FINISHED}

    private final ErrorListener errorListener;
    private Priority priority = Priority.NORMAL;
    private volatile TaskState state = TaskState.PENDING;
    private volatile boolean cancelled;
    private volatile Thread worker;

    public DownloadTask(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public abstract void setInput(I input);

    public abstract String getKey();

    protected abstract O doInBackground() throws Exception;

    protected void onPostExecute(O result) {
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Priority getPriority() {
        return priority;
    }

    public TaskState getState() {
        return state;
    }

    public void cancel() {
        cancelled = true;
        Thread thread = worker;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        if (cancelled) {
            state = TaskState.FINISHED;
            return;
        }
        worker = Thread.currentThread();
        state = TaskState.EXECUTING;
        try {
            O result = doInBackground();
            if (!cancelled) {
                onPostExecute(result);
            }
        } catch (Throwable t) {
            if (errorListener != null) {
                errorListener.onError(t);
            }
        } finally {
            worker = null;
            state = TaskState.FINISHED;
        }
    }
}
