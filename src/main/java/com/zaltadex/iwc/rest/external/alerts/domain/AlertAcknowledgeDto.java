/*
 * Records who changed an alert's acknowledge state, when, to which status and with what note, as a
 * value set once by the constructor and exposed through getters for JSON output;
 * AlertCurrentStatusDto nests it as its acknowledge field.
 */
package com.zaltadex.iwc.rest.external.alerts.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.telletix.dpa.alert.domain.AcknowledgeStatus;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.ZonedDateTime;

@ApiModel(description = "Information about the (un-)acknowledge")
public class AlertAcknowledgeDto
{
    @ApiModelProperty("The user who performed the (un-)acknowledge")
    private final String user;

    /**
     * The date is written as text with milliseconds and a colon-separated zone offset, so the
     * offset of the ZonedDateTime is kept as it is rather than converted; XXX prints Z for a zero
     * offset.
     */
    @ApiModelProperty("Date and time of the (un-)acknowledge")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime date;

    @ApiModelProperty("Whether the alert is acknowledged or unacknowledged")
    private final AcknowledgeStatus status;

    @ApiModelProperty("The optional note associated with the (un)acknowledge")
    private final String note;

    public AlertAcknowledgeDto(String user, ZonedDateTime date, AcknowledgeStatus status, String note)
    {
        this.user = user;
        this.date = date;
        this.status = status;
        this.note = note;
    }

    public String getUser()
    {
        return user;
    }

    public AcknowledgeStatus getStatus()
    {
        return status;
    }

    public String getNote()
    {
        return note;
    }

    public ZonedDateTime getDate()
    {
        return date;
    }

    @Override
    public String toString()
    {
        return "AlertAcknowledgeDto{" + "user='" + user + '\'' + ", date=" + date + ", status=" + status + ", note='" + note + '\'' + '}';
    }
}
