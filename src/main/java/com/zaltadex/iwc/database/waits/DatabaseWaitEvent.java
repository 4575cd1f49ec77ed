package com.zaltadex.iwc.database.waits;

/**
 * A wait event known for a monitored database (a CONEV_&lt;dbid&gt; row) and whether it is enabled,
 * i.e. counted in the collected wait time.
 */
public class DatabaseWaitEvent
{
    private final String id;
    private final String name;
    /**
     * The only mutable field. An event is enabled or disabled in place while its id and name stay
     * fixed.
     */
    private boolean enabled;

    public DatabaseWaitEvent( String id, String name, boolean enabled )
    {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    @Override
    public String toString()
    {
        return "DatabaseWaitEvent [id=" + id + ", name=" + name + ", enabled=" + enabled + "]";
    }
}
