/*
 * Typed identifier pairing a long id with an entity-type code, converted to and from strings such
 * as "w:123", a packed long and a nine-byte binary layout. Only read checks what it loads; the
 * constructors and parse accept any values.
 */
package org.fenrenex.trailblazer.region;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EntityId
{
	public static final int ENTITY_TYPE_NONE = 0;
	
	public static final int ENTITY_TYPE_RELATION = 1;

	public static final int ENTITY_TYPE_WAY = 2;

	public static final int ENTITY_TYPE_NODE_AREAS = 3;

	public static final int ENTITY_TYPE_NODE_SYNTHESIZED = 4;

	public static final int ENTITY_TYPE_ARTIFICIAL = 5;

	public static EntityId parse(String string)
	{
		long id;
		int entityType;
		// Without a one-letter prefix and colon the whole string is the id and the type defaults
		// to relation, so "123" equals "r:123"; a non-numeric id makes Long.parseLong throw
		// NumberFormatException.
		if (string.length() < 2 || string.charAt(1) != ':')
		{
			id = Long.parseLong(string);
			entityType = ENTITY_TYPE_RELATION;
		}
		else
		{
			switch (string.charAt(0))
			{
			case 'r':
				entityType = ENTITY_TYPE_RELATION;
				break;
			case 'w':
				entityType = ENTITY_TYPE_WAY;
				break;
			case 'n':
				entityType = ENTITY_TYPE_NODE_AREAS;
				break;
			case 's':
				entityType = ENTITY_TYPE_NODE_SYNTHESIZED;
				break;
			case 'a':
				entityType = ENTITY_TYPE_ARTIFICIAL;
				break;
			default:
				throw new RuntimeException("unrecognized region spec: " + string);
			}
			id = Long.parseLong(string.substring(2));
		}
		return new EntityId(id, entityType);
	}

	private long entityId;

	private int entityType;

	public EntityId(long entityId, int entityType)
	{
		super();
		this.entityId = entityId;
		this.entityType = entityType;
	}

	/**
	 * Leaves id 0 and type NONE until read fills them in.
	 */
	public EntityId()
	{
		// for deserialization
	}

	public long getEntityId()
	{
		return entityId;
	}

	public long getEID()
	{
		// The type goes in bits 60 and up and the id in the low bits: type 2 with id 5 yields
		// 0x2000000000000005.
		return (((long) entityType) << 60) | entityId;
	}

	public int getEntityType()
	{
		return entityType;
	}
	
	public boolean isNone()
	{
		return entityType == ENTITY_TYPE_NONE;
	}

	public void read(DataInput input) throws IOException
	{
		// Read in the order write produces: eight bytes for the id, then one for the type.
		entityId = input.readLong();
		entityType = input.readByte();
		if (!verify())
			throw new IOException("verification failed.");
	}

	public void write(DataOutput output) throws IOException
	{
		output.writeLong(entityId);
		output.writeByte(entityType);
	}

	private boolean verify()
	{
		if (entityId < 0)
		{
			return false;
		}
		// NONE and any code outside 1-5 fail, as does a negative id.
		if (entityType != ENTITY_TYPE_RELATION && entityType != ENTITY_TYPE_NODE_AREAS && entityType != ENTITY_TYPE_WAY
				&& entityType != ENTITY_TYPE_ARTIFICIAL && entityType != ENTITY_TYPE_NODE_SYNTHESIZED)
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		EntityId entityId1 = (EntityId) o;

		if (entityId != entityId1.entityId)
			return false;
		return entityType == entityId1.entityType;

	}

	@Override
	public int hashCode()
	{
		// The sum is truncated to its low 32 bits.
		return (int) (entityId + entityType * 31);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		switch (entityType)
		{
		case ENTITY_TYPE_RELATION:
			sb.append("r:");
			break;
		case ENTITY_TYPE_WAY:
			sb.append("w:");
			break;
		case ENTITY_TYPE_NODE_AREAS:
			sb.append("n:");
			break;
		case ENTITY_TYPE_NODE_SYNTHESIZED:
			sb.append("s:");
			break;
		case ENTITY_TYPE_ARTIFICIAL:
			sb.append("a:");
			break;
		// Codes without a letter print as the number, e.g. "0:7" for NONE, which parse does not
		// accept.
		default:
			sb.append(entityType).append(':');
		}
		sb.append(entityId);
		return sb.toString();
	}
}
