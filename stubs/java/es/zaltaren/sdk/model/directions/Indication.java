// Stands in for the indoor positioning SDK's indication: what to do over a range of route steps.
package es.zaltaren.sdk.model.directions;

public class Indication {
    public enum Action {GO_AHEAD, TURN, CHANGE_FLOOR, END}

    public enum Orientation {STRAIGHT, LEFT, SHARP_LEFT, VEER_LEFT, RIGHT, SHARP_RIGHT, VEER_RIGHT, BACKWARD}

    /**
     * Constants compared by identity: END stands for "the route is done", EMPTY for "no indication".
     */
    public static final Indication END = new Builder().setInstructionType(Action.END).build();
    public static final Indication EMPTY = new Builder().build();

    private final Action indicationType;
    private final Orientation orientationType;
    private final double orientation;
    private final double distance;
    private final int distanceToNextLevel;
    private final int stepIdxOrigin;
    private final int stepIdxDestination;

    private Indication(Builder b) {
        indicationType = b.indicationType;
        orientationType = b.orientationType;
        orientation = b.orientation;
        distance = b.distance;
        distanceToNextLevel = b.distanceToNextLevel;
        stepIdxOrigin = b.stepIdxOrigin;
        stepIdxDestination = b.stepIdxDestination;
    }

    public Action getIndicationType() {
        return indicationType;
    }

    public Orientation getOrientationType() {
        return orientationType;
    }

    /**
     * The turn in degrees, clockwise positive.
     */
    public double getOrientation() {
        return orientation;
    }

    /**
     * Metres covered by the indication's steps (what remains of them, in a navigation progress).
     */
    public double getDistance() {
        return distance;
    }

    /**
     * Signed level difference of a floor change (+ up, - down); 0 otherwise.
     */
    public int getDistanceToNextLevel() {
        return distanceToNextLevel;
    }

    public int getStepIdxOrigin() {
        return stepIdxOrigin;
    }

    public int getStepIdxDestination() {
        return stepIdxDestination;
    }

    public static class Builder {
        private Action indicationType;
        private Orientation orientationType = Orientation.STRAIGHT;
        private double orientation;
        private double distance;
        private int distanceToNextLevel;
        private int stepIdxOrigin = -1;
        private int stepIdxDestination = -1;

        public Builder setInstructionType(Action action) {
            this.indicationType = action;
            return this;
        }

        public Builder setOrientationType(Orientation orientationType) {
            this.orientationType = orientationType;
            return this;
        }

        public Builder setOrientation(double orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setDistance(double distance) {
            this.distance = distance;
            return this;
        }

        public Builder setDistanceToNextLevel(int distanceToNextLevel) {
            this.distanceToNextLevel = distanceToNextLevel;
            return this;
        }

        public Builder setStepIdxOrigin(int stepIdxOrigin) {
            this.stepIdxOrigin = stepIdxOrigin;
            return this;
        }

        public Builder setStepIdxDestination(int stepIdxDestination) {
            this.stepIdxDestination = stepIdxDestination;
            return this;
        }

        public Indication build() {
            return new Indication(this);
        }
    }
}
