// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. A rectangle given by its top-left corner, width and height.
package net.droidsolutions.droidcharts.awt;

public abstract class Rectangle2D {

    public abstract double getX();

    public abstract double getY();

    public abstract double getWidth();

    public abstract double getHeight();

    public static class Double extends Rectangle2D {

        private final double x, y, width, height;

        public Double(double x, double y, double width, double height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }
    }
}
