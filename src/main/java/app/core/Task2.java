/*
 * Runnable whose constructor and run both do nothing.
 */
package app.core;

class Task2 implements Runnable {

    Task2(){

    }

    @Override
    public void run() {
    }
}
