/*
 * Repository user with a role and an optional password, which is stored as a char array and turned
 * back into a new String on each read. The user counts as the repository owner when its id is
 * "-1".
 */
package com.zaltadex.iwc.core;

import com.zaltadex.iwc.core.users.IgniteRole;

public class RepositoryUser extends RepositoryPrivilegeOwner
{
    private char[] password;

    public RepositoryUser(String id, String userName, String password, IgniteRole role)
    {
        super( id, userName, role );
        if ( password != null )
        {
            this.password = password.toCharArray();
        }
    }

    public RepositoryUser( String userName, String password, IgniteRole role )
    {
        this( null, userName, password, role );
    }

    public RepositoryUser()
    {
        // Every field starts null, including the role.
        this( null, null, null, null );
    }

    public String getPassword()
    {
        if (password != null)
        {
            return new String(password);
        }

        return null;
    }

    public void setPassword( String password )
    {
        if ( password != null )
        {
            this.password = password.toCharArray();
        }
        else
        {
            this.password = null;
        }
    }

    public boolean isRepositoryOwner()
    {
        // Compared as a string, so a null id is never the owner.
        return "-1".equals( getId() );
    }

}
