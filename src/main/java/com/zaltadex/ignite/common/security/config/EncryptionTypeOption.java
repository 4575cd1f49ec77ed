/*
 * Pairs an EncryptionType with a flag saying whether it is the scheme now in use. It forwards the
 * type's label, description and article number so a chooser can display them.
 */
package com.zaltadex.ignite.common.security.config;

public class EncryptionTypeOption {
    private EncryptionType type;
    private boolean isCurrentType;

    public EncryptionTypeOption(EncryptionType type, boolean isCurrentType)
    {
        this.type = type;
        this.isCurrentType = isCurrentType;
    }

    public EncryptionType getType()
    {
        return type;
    }

    public String getId()
    {
        // The enum's toString serves as the identifier; with no override shown, this is the
        // constant name, such as "AES256".
        return type.toString();
    }

    public String getDisplayName()
    {
        return type.getDisplayName();
    }

    public String getDescription()
    {
        return type.getDescription();
    }

    public Integer getKnowledgeBaseArticleNumber()
    {
        return type.getKnowledgeBaseArticleNumber();
    }

    public boolean isCurrentType()
    {
        return isCurrentType;
    }

    public boolean isCustomType()
    {
        // Only the CUSTOM constant returns true.
        return type == EncryptionType.CUSTOM;
    }
}
