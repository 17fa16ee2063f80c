package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

public class CartesianGeometry {

    /**
     * Computes the L2-norm between two points in cartesian coordinates.
     *
     * @param p1 The first point.
     * @param p2 The second point.
     */
    public static double distance(CartesianCoordinate p1, CartesianCoordinate p2) {
        return Math.sqrt(Math.pow(p1.getX() - p2.getX(), 2.0) + Math.pow(p1.getY() - p2.getY(),
                2.0));
    }

    /**
     * Computes the point over the AB segment closest to point X.
     *
     * @param ACoord The first endpoint of the segment
     * @param BCoord The second endpoint of the segment
     * @param xCoord The point to compute the distance to
     */
    public static <T extends CartesianCoordinate> CartesianCoordinate closestPointOnSegment(
            T ACoord, T BCoord, T xCoord) {

        /*
        First we need to make sure that A is the leftmost point;
        if A.x == B.x the one with the lower Y comes first.
        */
        T APoint = ACoord;
        T BPoint = BCoord;
        T xPoint = xCoord;
        // Putting the endpoints in a fixed order makes swapped A and B arguments go through
        // identical arithmetic.
        if (BPoint.getX() < APoint.getX() || (BPoint.getX() == APoint.getX()
                && BPoint.getY() < APoint.getY())) {
            T tmp = APoint;
            APoint = BPoint;
            BPoint = tmp;
        }

        double atob_x = BPoint.getX() - APoint.getX();
        double atob_y = BPoint.getY() - APoint.getY();
        double atop_x = xPoint.getX() - APoint.getX();
        double atop_y = xPoint.getY() - APoint.getY();
        double len_sq = atob_x * atob_x + atob_y * atob_y;
        double dot = atop_x * atob_x + atop_y * atob_y;
        if (len_sq == 0) return APoint; // A == B
        // t is the projection of AX onto AB as a fraction of its length, clamped to [0,1]. For
        // example, A=(0,0), B=(4,0), X=(1,3) gives dot=4, len_sq=16, t=0.25, so the result is
        // (1,0). X=(6,1) gives t=1.5, clamped to 1, so the result is B.
        double t = Math.max(0, Math.min(1, dot / len_sq));

        // At the endpoints the caller's own T instance is returned. Interior points come back as
        // new plain CartesianCoordinate objects.
        if ( t == 0.0) {
            return APoint;
        } else if (t == 1) {
            return BPoint;
        }

        double closest_x = APoint.getX() + atob_x * t;
        double closest_y = APoint.getY() + atob_y * t;

        return new CartesianCoordinate(closest_x, closest_y);
    }
}
