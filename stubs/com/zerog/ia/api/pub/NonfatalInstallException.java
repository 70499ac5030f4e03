// Stand-in for InstallAnywhere's API: a failure after which the install goes on.
package com.zerog.ia.api.pub;

public class NonfatalInstallException extends InstallException
{
	public NonfatalInstallException(String sMsg)
	{
		super(sMsg);
	}
}
