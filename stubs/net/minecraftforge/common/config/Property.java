// Stand-in for Forge's config Property: one stored value of a Configuration, with its comment.
package net.minecraftforge.common.config;

public class Property {
    String value;
    String comment;

    Property(String value) {
        this.value = value;
    }

    /**
     * Only stores the text; Forge's set also marks the property changed.
     */
    public void set(boolean value) {
        this.value = String.valueOf(value);
    }
}
