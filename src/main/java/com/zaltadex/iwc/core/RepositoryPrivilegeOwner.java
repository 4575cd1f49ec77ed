/*
 * Base for repository principals that carry an id, a name, a role and, per database instance, a
 * list of granted privileges. Privilege checks are decided by the role first and consult the
 * per-instance lists only for the CUSTOM role.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.users.IgnitePrivilege;
import com.zaltadex.iwc.core.users.IgnitePrivilegeType;
import com.zaltadex.iwc.core.users.IgniteRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RepositoryPrivilegeOwner
{
    private String                               id;
    private String                               name;
    private IgniteRole                           role;
    /**
     * Keyed by instance name; each list holds a privilege at most once, and getPrivileges returns
     * this live map.
     */
    private final Map<String, List<IgnitePrivilege>> privilegeMap = new HashMap<String, List<IgnitePrivilege>>();

    protected RepositoryPrivilegeOwner(String id, String name, IgniteRole role)
    {
        super();
        this.id = id;
        this.name = name;
        this.role = role;
    }

    public boolean isRepositoryAdministrator()
    {
        return role == IgniteRole.ADMINISTRATOR;
    }

    public boolean isUserManager()
    {
        return role == IgniteRole.USER_MANAGER;
    }

    public IgniteRole getRole()
    {
        return role;
    }

    public void setRole(IgniteRole role)
    {
        this.role = role;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setId(int id) {
        // Stores the numeric id in text form, so 42 becomes "42".
        this.id = String.valueOf(id);
    }

    public String getNameForJavascript()
    {
        // Passes the already escaped display name through escapeBackslash a second time.
        return StringUtils.escapeBackslash(getDisplayName());
    }

    public String getDisplayName()
    {
        return StringUtils.escapeBackslash(name);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void addPrivilege(String instance, IgnitePrivilege priv)
    {
        // Ignores a null instance, a null privilege and privileges of type JAVA; the list for an
        // instance is created on first use, and duplicates are not added.
        if (instance == null)
        {
            return;
        }

        if ((priv != null) && (priv.getPrivilegeType() != IgnitePrivilegeType.JAVA))
        {
            List<IgnitePrivilege> priviledges = privilegeMap.computeIfAbsent(instance, k -> new ArrayList<>());
            if (!priviledges.contains(priv))
            {
                priviledges.add(priv);
            }
        }
    }

    public Map<String, List<IgnitePrivilege>> getPrivileges()
    {
        return privilegeMap;
    }

    public void clearAllPrivileges()
    {
        privilegeMap.clear();
    }

    public boolean hasDatabasePrivilege(String instance, IgnitePrivilege priv)
    {

        // ADMINISTRATOR always passes, READ_ONLY passes only read-only-user privileges, CUSTOM
        // looks in the instance's list, and any other role, including USER_MANAGER, is refused.
        if (role == IgniteRole.ADMINISTRATOR)
        {
            return true;
        }
        else if (role == IgniteRole.READ_ONLY)
        {
            return priv.isReadOnlyUserPrivilege();
        }
        else if (role == IgniteRole.CUSTOM)
        {
            List<IgnitePrivilege> privs = privilegeMap.get(instance);
            if (privs != null)
            {
                if (privs.contains(priv))
                {
                    return true;
                }
                else
                {
                    // A CUSTOM owner also passes through any inherent privilege: holding X on
                    // "db1" and being asked for Y whose inherent privileges include X gives true.
                    IgnitePrivilege[] inherentPrivileges = priv.getInherentPrivileges();
                    if (inherentPrivileges != null && inherentPrivileges.length > 0)
                    {
                        return Arrays.stream(inherentPrivileges).anyMatch(privs::contains);
                    }
                }
            }
        }

        return false;
    }
}
