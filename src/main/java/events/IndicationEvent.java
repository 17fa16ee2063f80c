/*
 * Event that always has text and its text level, and optionally a map position, floor level and
 * bearing. The short constructor leaves those three null; the long one first delegates to it, then
 * fills them in.
 */
package events;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * An indication for the map: the text to speak with its step, and without live navigation the
 * step's origin, floor level and bearing for the arrow.
 */
public class IndicationEvent {

    private Point coordinate;
    private Integer level;
    private Float bearingOffset;
    private final String text;
    private final Integer textLevel;

    public IndicationEvent(Point coordinate, Integer level, Float bearingOffset, String text, int textLevel) {
        // Delegating first assigns the final text fields, which Java requires before the optional
        // fields are set.
        this(text, textLevel);
        this.coordinate = coordinate;
        this.level = level;
        this.bearingOffset = bearingOffset;
    }

    public IndicationEvent(String text, int textLevel) {
        this.text = text;
        this.textLevel = textLevel;
    }

    public Point getCoordinate() {
        return coordinate;
    }

    /**
     * Null when the short constructor was used, unlike getTextLevel, which is boxed from an int
     * and never null.
     */
    public Integer getLevel() {
        return level;
    }

    public Float getBearingOffset() {
        return bearingOffset;
    }

    public String getText() {
        return text;
    }

    public Integer getTextLevel() {
        return textLevel;
    }
}
