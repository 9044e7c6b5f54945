/*
 * Pairs an error message with the time it was recorded and renders the pair as one HTML table row.
 * The date is formatted with the default SimpleDateFormat instance, and the message is escaped.
 */
package oracle.dbtools.apex.statistics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorMessage
{
	private String _msg;
	private Date _date;

	public ErrorMessage(String msg, Date date)
	{
		_msg = msg;
		_date = date;
	}

	public Date getDate()
	{
		return _date;
	}

	public String getMessage()
	{
		return _msg;
	}

	public String toHTML()
	{
		return   new StringBuilder().append("<tr><td>Date:").append(SimpleDateFormat.getInstance().format(_date)).append("</td>")
				.append("<td>Message:").append(escapeHTML(_msg)).append("</td> ")
				.append("</tr>").toString();
	}

	private static String escapeHTML(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Each of the five markup characters becomes an entity, so "a<b & c" becomes "a&lt;b
			// &amp; c". A null message returns null, which toHTML then appends as "null".
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
