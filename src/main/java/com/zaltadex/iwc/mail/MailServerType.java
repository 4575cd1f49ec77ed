/*
 * Enumerates the kinds of mail server, each with a numeric id and a display description that
 * toString returns; fromId maps a stored id, given as an int or as text, back to a constant.
 */
package com.zaltadex.iwc.mail;

import java.util.Arrays;

public enum MailServerType
{
	UNKWOWN( -1, "Unknown Mail Server" ), 
	EMBEDDED( 0, "Embedded Mail Server" ),
	ZALTADEX( 1, "Zaltadex Mail Server" ),
	USER_DEFINED( 3, "User-defined Mail Server" );
	
	private final int id;
	private final String desc;

	MailServerType( int id, String description )
	{
		this.id = id;
		this.desc = description;
	}
	
	public int getId()
	{
		return this.id;
	}

	public int toInt()
	{
		return this.getId();
	}

	public String getDescription()
	{
		return this.desc;
	}

	@Override
	public String toString()
	{
		return this.getDescription();
	}

	public static MailServerType fromId( String id )
	{
		return fromId(Integer.parseInt( id ));
	}

	public static MailServerType fromId( int id )
	{
		// Linear scan over the constants; an id with no match, such as 2, yields the unknown
		// constant rather than null.
		return Arrays.stream( MailServerType.values() ).filter( v -> v.id == id).findFirst().orElse( MailServerType.UNKWOWN );
	}

	/**
	 * Only ZALTADEX counts as the default server type.
	 */
	public boolean isDefaultServerType()
	{
		return ( this.equals( ZALTADEX ) );
	}
}
