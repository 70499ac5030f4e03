// Stand-in for InstallAnywhere's API: the install variables as an action sees them.
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy
{
	final Map<String, Object> mVariables = new HashMap<>();
	final Map<String, Object> mSet = new LinkedHashMap<>();

	/** Replaces each $NAME$ with that variable's value, or with "" where it is unset. */
	public String substitute(String sText)
	{
		return Pattern.compile("\\$(\\w+)\\$").matcher(sText).replaceAll(m -> Matcher.quoteReplacement(String.valueOf(mVariables.getOrDefault(m.group(1), ""))));
	}

	public void setVariable(String sName, Object oValue)
	{
		mVariables.put(sName, oValue);
		mSet.put(sName, oValue);
	}
}
