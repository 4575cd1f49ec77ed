/*
 * Folds the roles of a single user, or of a set of user groups, into flags and a role count, then
 * answers database privilege checks. A check is granted to administrators, to read-only roles for
 * read-only-user privileges, or when any owner grants it.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.iwc.core.users.IgnitePrivilege;
import com.zaltadex.iwc.core.users.IgniteRole;

import java.util.List;

class PrivilegeEvaluator
{
    private boolean repositoryOwner;
    private boolean administrator;
    private boolean userManager;
    private boolean readOnly;
    private int roleCount;
    private final List<? extends RepositoryPrivilegeOwner> owners;

    PrivilegeEvaluator( RepositoryUser user )
    {
        // With no user there are no owners and no roles, so roleCount is 0 and privilege checks
        // pass only if a flag grants them, which none do.
        if ( user == null )
        {
            this.owners = List.of();
        }
        else
        {
            this.repositoryOwner = user.isRepositoryOwner();
            this.owners = List.of( user );
            setRole( user.getRole() );
        }
    }

    PrivilegeEvaluator( List<RepositoryUserGroup> userGroups )
    {
        this.owners = userGroups;
        // Roles are deduplicated first, so roleCount counts distinct roles and hasSingleRole is
        // true when all groups share one role.
        userGroups.stream().map( RepositoryPrivilegeOwner::getRole ).distinct().forEach( this::setRole );
    }

    private void setRole( IgniteRole role )
    {
        roleCount++;
        switch ( role )
        {
            case ADMINISTRATOR:
                this.administrator = true;
                break;
            case USER_MANAGER:
                this.userManager = true;
                break;
            case READ_ONLY:
                this.readOnly = true;
                break;
            default:
                // Do nothing
        }
    }

    boolean isRepositoryOwner()
    {
        return repositoryOwner;
    }

    boolean isAdministrator()
    {
        return administrator;
    }

    boolean isReadOnly()
    {
        return readOnly;
    }

    boolean isUserManager()
    {
        return userManager;
    }

    boolean hasSingleRole()
    {
        return roleCount == 1;
    }

    boolean hasDatabasePrivilege( String databaseId, IgnitePrivilege privilege )
    {
        // && binds before ||, so the read-only shortcut applies only to privileges flagged as
        // read-only-user ones; otherwise each owner is asked in turn.
        return isAdministrator() || privilege.isReadOnlyUserPrivilege() && isReadOnly() ||
                owners.stream().anyMatch( o -> o.hasDatabasePrivilege( databaseId, privilege ) );
    }
}
