/*
 * Writes cell values as JSON for Jackson. Maps and collections become arrays of strings, with
 * Option entries reduced to their option id; every other value goes through the provider's default
 * serialization.
 */
package com.obsabex.jira.jexcel.serializer;

import com.atlassian.jira.issue.customfields.option.Option;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * JExcel cellák serializálása.
 */
public class JExcelCellValueSerializer extends JsonSerializer<Object>
{

	@Override
	public void serialize(Object value, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException, JsonProcessingException
	{
		//Map esetén az értékek Option-ök, ezek id-jai kerülnek tömbként kiírásra
		if(value instanceof Map)
		{
			jsonGenerator.writeStartArray();
			Map mapValue = (Map)value;
			// Only the map's values are written and the keys are dropped; each value must be an
			// Option, since it is cast before its id is read.
			for(Object key : mapValue.keySet())
			{
				jsonGenerator.writeString(((Option)mapValue.get(key)).getOptionId().toString());
			}
			jsonGenerator.writeEndArray();
		}
		else if(value instanceof Collection)
		{
			jsonGenerator.writeStartArray();
			for(Object collValue : (Collection)value)
			{
				if(collValue instanceof Option)
				{
					jsonGenerator.writeString(((Option)collValue).getOptionId().toString());
				}
				else
				{
					// Non-Option elements are written with toString, so a number such as 5 appears
					// as the JSON string "5".
					jsonGenerator.writeString(collValue.toString());
				}
				
			}
			jsonGenerator.writeEndArray();
		}
		else
		{
			provider.defaultSerializeValue(value, jsonGenerator);
		}

	}

}
