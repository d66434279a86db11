/*
 * A mutable holder for an integer id, a title and one more text field, whose string form is the
 * title alone.
 */
package com.garmeria.esupcommon.contracts;

public class CI {

    private int Id;
    private String Title;
    private String OtherField;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getOtherField() {
        return OtherField;
    }

    public void setOtherField(String otherField) {
        OtherField = otherField;
    }

    /**
     * Anything that prints this object shows only the title, and with no title set the result is
     * null.
     */
    @Override
    public String toString() {
        return getTitle();
    }
}
