// Stand-in for InstallAnywhere's API: an action's failure.
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
	public InstallException(String sMsg)
	{
		super(sMsg);
	}
}
