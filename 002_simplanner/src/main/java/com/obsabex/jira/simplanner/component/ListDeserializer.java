/*
 * Jackson deserializer that reads a JSON array node into a List of Long. Each element is read
 * through asLong, and elements whose text is empty are dropped.
 */
package com.obsabex.jira.simplanner.component;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class ListDeserializer extends JsonDeserializer<List<Long>> {
 @Override
 public List<Long> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
  JsonNode node = jp.readValueAsTree();
  List<Long> values = new ArrayList<Long>();
  for (JsonNode value : node) {
   String stringValue = value.asText();
   // Example: ["12", "", 7] yields [12, 7]. The empty string is skipped, and the text "12" and the
   // number 7 are both read through asLong.
   if (!stringValue.isEmpty())
   values.add(value.asLong());
  }
  return values;
 }
}
