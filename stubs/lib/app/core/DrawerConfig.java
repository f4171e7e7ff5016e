/* Stand-in for the swipe-to-close library's config (slidable activity, not served): how a drag from
 * the screen's edge closes the activity. */
package app.core;

public class DrawerConfig {
    HintPosition position = HintPosition.LEFT;
    float sensitivity = 1f;
    int scrimColor = 0xff000000;
    float scrimStartAlpha = 0.8f;
    float scrimEndAlpha = 0f;
    float velocityThreshold = 2400f;
    float distanceThreshold = 0.25f;
    boolean edge = false;
    float edgeSize = 0.18f;

    public static class HintOptionsBuilder {
        private final DrawerConfig config = new DrawerConfig();

        public HintOptionsBuilder position(HintPosition position) {
            config.position = position;
            return this;
        }

        public HintOptionsBuilder sensitivity(float sensitivity) {
            config.sensitivity = sensitivity;
            return this;
        }

        public HintOptionsBuilder scrimColor(int color) {
            config.scrimColor = color;
            return this;
        }

        public HintOptionsBuilder scrimStartAlpha(float alpha) {
            config.scrimStartAlpha = alpha;
            return this;
        }

        public HintOptionsBuilder scrimEndAlpha(float alpha) {
            config.scrimEndAlpha = alpha;
            return this;
        }

        public HintOptionsBuilder velocityThreshold(float threshold) {
            config.velocityThreshold = threshold;
            return this;
        }

        public HintOptionsBuilder distanceThreshold(float threshold) {
            config.distanceThreshold = threshold;
            return this;
        }

        public HintOptionsBuilder edge(boolean edgeOnly) {
            config.edge = edgeOnly;
            return this;
        }

        public HintOptionsBuilder edgeSize(float size) {
            config.edgeSize = size;
            return this;
        }

        public DrawerConfig build() {
            return config;
        }
    }
}
