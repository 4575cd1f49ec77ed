/*
 * Pairs an alert ID with its name to list the alerts assigned to an e-mail template; both fields
 * are final, and equals and hashCode use both.
 */
package com.zaltadex.iwc.rest.external.alerts.domain;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class AlertForEmailTemplateDTO
{
    private final int alertId;
    @NotNull
    private final String name;

    public AlertForEmailTemplateDTO(int alertId, @NotNull String name)
    {
        this.alertId = alertId;
        this.name = name;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // instanceof lets subclasses compare equal; name is dereferenced directly, relying on the
        // @NotNull contract, and the same ID with another name counts as unequal.
        if (!(o instanceof AlertForEmailTemplateDTO)) return false;
        AlertForEmailTemplateDTO dto = (AlertForEmailTemplateDTO) o;
        return alertId == dto.alertId && name.equals(dto.name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(alertId, name);
    }

    public String getName()
    {
        return name;
    }

    public int getAlertId()
    {
        return alertId;
    }
}
