/*
 * Turns a JSONObject, JSONArray, Java array or plain value into an XML string by recursing through
 * toString(Object, String), with each key becoming an element of that name. An object's Id is also
 * written as an id attribute on its own tag, and a key named content is written as bare text
 * inside the parent element instead of as a child.
 */
package com.pellaTia.apptc20.xml;

import java.util.Iterator;

import com.xmltojson.JSONArray;
import com.xmltojson.JSONException;
import com.xmltojson.JSONObject;
import com.xmltojson.XML;

public class TcXML extends XML
{



	/**
	 * Converts an object (JSONObject, JSONArray, array or value) into a
	 * well-formed, element-normal XML string.
	 * 
	 * @param object
	 *            The object to convert.
	 * @param tagName
	 *            The optional name of the enclosing element.
	 * @return A string.
	 * @throws JSONException
	 */
	public static String toString(Object object, String tagName)
			throws JSONException
	{
		StringBuilder sb = new StringBuilder();
		int i;
		JSONObject jo;
		String key;
		Iterator<String> keys;
		String string;
		Object value;

		if (object instanceof JSONObject)
		{
			// Emit <tagName>
			jo = (JSONObject) object;
			if (tagName != null)
			{
				sb.append('<');
				sb.append(tagName);
				// Cerco il campo Id
				if (jo.has("Id"))
				{
					// An Id key becomes an id attribute on the opening tag; the loop below still
					// writes it as an Id child element as well.
					Object idVal = jo.get("Id");
					if (idVal != null)
					{
						sb.append(" ");
						sb.append(" id=\"");
						sb.append(escape(idVal.toString()));
						sb.append("\"");
					}
				}
				sb.append('>');

			}

			// Loop thru the keys.
			keys = jo.keySet().iterator();
			
			while (keys.hasNext())
			{
				key = keys.next();
				value = jo.get(key);
				// JSON nulls become empty strings, which are written as self-closing elements;
				// Java arrays are wrapped so they take the JSONArray path below.
				if(value==null || JSONObject.NULL.equals(value))
					value="";
				else if(value.getClass().isArray())
					value=new JSONArray(value);
				
				// The content key adds no element: its text, or each array item on its own line,
				// goes straight between the parent's tags, so {"content":["a","b"]} under tag p
				// gives <p>a, newline, b</p>.
				if("content".equals(key))
				{
					if(value instanceof JSONArray)
					{
						i=0;
						for (Object val : (JSONArray)value)
						{
							if(i>0)
								sb.append('\n');
							sb.append(escape(val.toString()));
							i++;
						}
					}
					else
						sb.append(escape(value.toString()));
					continue;
					
				}
				
				if (value instanceof JSONArray)
				{
					for (Object val : (JSONArray)value)
					{
						// An array nested in an array has no key of its own, so it is wrapped in
						// one element named after the outer key and rendered by the inherited
						// one-argument toString.
						if (val instanceof JSONArray)
						{
							sb.append('<');
							sb.append(key);
							sb.append('>');
							sb.append(toString(val));
							sb.append("</");
							sb.append(key);
							sb.append('>');
						} else
							sb.append(toString(val, key));
					}
				} else
				{

					if ("".equals(value))
					{
						sb.append('<');
						sb.append(key);
						sb.append("/>");
					} else
					{
						sb.append(toString(value, key));
					}

				}
			}
			
			// Chiudo il </TagName>
			if (tagName != null)
			{
				sb.append("</");
				sb.append(tagName);
				sb.append('>');
			}
			return sb.toString();

		}

		// Each element becomes a sibling element named after the tag, or array when there is no
		// tag: [1,2] under tag n gives <n>1</n><n>2</n>.
		if (object != null&&(object instanceof JSONArray||object.getClass().isArray()))
		{
			if(object.getClass().isArray())
				object = new JSONArray(object);
			for (Object val : (JSONArray)object)
			 {
				sb.append(toString(val, tagName==null?"array":tagName));
			 }
			 return sb.toString();
		}

		// With no tag a scalar is returned as escaped text in quotes; with a tag, empty text gives
		// a self-closing element.
		string = (object == null) ? "null" : escape(object.toString());
		return (tagName == null) ? "\"" + string + "\""
				: (string.length() == 0) ? "<" + tagName + "/>" : "<" + tagName
						+ ">" + string + "</" + tagName + ">";
	}
}
