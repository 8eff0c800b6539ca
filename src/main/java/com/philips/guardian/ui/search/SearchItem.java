package com.philips.guardian.ui.search;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * An item which can be found when searching for something.
 */
public abstract class SearchItem implements Serializable
{
	/**
	 * The title shown on the search result, with every case-insensitive occurrence of the query in bold.
	 */
	private SpannableStringBuilder title;
	/**
	 * The subtitle shown on the search result, with every case-insensitive occurrence of the query in bold.
	 */
	private SpannableStringBuilder subtitle;
	/**
	 * A string showing the location where the result was found.
	 */
	private String locationText;
	/**
	 * The original query generating this result
	 */
	private String searchText;

	/**
	 * Constructor stores the original search String
	 *
	 * @param searchText The query String
	 */
	public SearchItem(String searchText)
	{
		super();
		this.searchText = searchText;
	}

	public SpannableStringBuilder getTitle()
	{
		return title;
	}

	/**
	 * Replaces the title and immediately bolds matches of the query given at construction. The
	 * title and the query must not be null, because both are dereferenced while highlighting.
	 */
	public void setTitle(SpannableStringBuilder title)
	{
		this.title = title;

		// highlight matching parts of the title
		highlightMatchingText(title, searchText);
	}

	public SpannableStringBuilder getSubtitle()
	{
		return subtitle;
	}

	/**
	 * Same as setTitle. The subtitle must not be null.
	 */
	public void setSubtitle(SpannableStringBuilder subtitle)
	{
		this.subtitle = subtitle;

		// highlight matching parts of the subtitle
		highlightMatchingText(subtitle, searchText);
	}

	public String getLocationText()
	{
		return locationText;
	}

	public void setLocationText(String locationText)
	{
		this.locationText = locationText;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// Requires the exact same runtime class, so two different subclasses with equal fields
		// never compare equal.
		if (o == null || getClass() != o.getClass()) return false;
		SearchItem that = (SearchItem) o;
		return Objects.equals(title, that.title) && Objects.equals(subtitle, that.subtitle) &&
			Objects.equals(locationText, that.locationText) && Objects.equals(searchText, that.searchText);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(title, subtitle, locationText, searchText);
	}

	/**
	 * Highlight all parts of a text which match a pattern.
	 *
	 * @param text  The String to highlight the matches in
	 * @param match The search String
	 */
	private void highlightMatchingText(SpannableStringBuilder text, String match)
	{
		// Matching runs on a plain string copy, so spans added in the loop cannot change what the
		// matcher sees.
		final String bareString = text.toString();
		try
		{
			// bold (case in-sensitively) all parts of the string that match the query
			Matcher matcher = Pattern.compile(Pattern.quote(match), Pattern.CASE_INSENSITIVE).matcher(bareString);
			// Pattern.quote makes the query literal, so "." or "*" match only themselves. With
			// CASE_INSENSITIVE, a query of "bp" bolds "BP" in "BP cuff".
			while (matcher.find())
			{
				text.setSpan(new StyleSpan(Typeface.NORMAL), 0, bareString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				text.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		catch (PatternSyntaxException pse)
		{
			// Because the query is quoted, any valid query compiles. If this is reached anyway,
			// the text stays without highlights and only a stack trace is printed.
			pse.printStackTrace();
		}
	}
}
