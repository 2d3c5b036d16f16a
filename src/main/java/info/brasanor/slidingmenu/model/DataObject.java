/*
 * A mutable bean. Each field is set by the constructor and can later be replaced through its
 * setter, with no validation, so values may be null. equals is not overridden, so two objects are
 * equal only when they are the same instance.
 */
package info.brasanor.slidingmenu.model;

/**
 * One selectable row of a list: an id, a name and a description.
 */
public class DataObject {

    private String id;
    private String name;
    private String description;

    public DataObject(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
