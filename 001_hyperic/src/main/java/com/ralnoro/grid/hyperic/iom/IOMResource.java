package com.ralnoro.grid.hyperic.iom;

/**
 * A resource found in SAS metadata: its name, metadata id and class identifier.
 */
public class IOMResource
{
    protected final String name;
    protected final String id;
    /**
     * classId has no getter here; only subclasses and classes in this package can read it, through
     * the protected field.
     */
    protected final String classId;

    public IOMResource(String name, String id, String classId)
    {
        this.name = name;
        this.id = id;
        this.classId = classId;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }
}
