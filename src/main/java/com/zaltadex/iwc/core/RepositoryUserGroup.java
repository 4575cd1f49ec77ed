/*
 * User group identified by an id, a separate group key and a name, with a role passed to the
 * parent. It also tracks a flag saying whether the group exists on the server.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.iwc.core.users.IgniteRole;

public class RepositoryUserGroup extends RepositoryPrivilegeOwner
{
    private String groupKey;
    /**
     * The default is always overwritten, because both constructors end in the five-argument one,
     * which sets the flag.
     */
    private boolean existsOnServer = true;

    public RepositoryUserGroup( String id, String groupKey, String groupName, IgniteRole role, boolean existsOnServer )
    {
        super( id, groupName, role );
        this.groupKey = groupKey;
        this.existsOnServer = existsOnServer;
    }

    public RepositoryUserGroup( String groupKey, String groupName, IgniteRole role, boolean existsOnServer )
    {
        this( null, groupKey, groupName, role, existsOnServer );
    }


    public void setGroupKey( String groupKey )
    {
        this.groupKey = groupKey;
    }

    public String getGroupKey()
    {
        return groupKey;
    }

    public void setExistsOnServer( boolean existsOnServer )
    {
        this.existsOnServer = existsOnServer;
    }

    public boolean existsOnServer()
    {
        return existsOnServer;
    }
}
