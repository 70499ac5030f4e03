// Stand-in for InstallAnywhere's part: loads a custom code action by class name and calls it as the installer does.
// Usage: RunAction [-uninstall] <action class> [NAME=value ...]
package com.zerog.ia.api.pub;

import javax.swing.JOptionPane;

public class RunAction
{
	public static void main(String[] asArg) throws Exception
	{
		// JDK 17 reads os.name when it first starts a process or lays out a dialog, and fails on a
		// name that is not this machine's: do both first as on Linux, where this runs, then give the
		// action the name it was started with.
		String sOsName = System.getProperty("os.name");
		System.setProperty("os.name", "Linux");
		Class.forName("java.lang.ProcessImpl");
		new JOptionPane().getPreferredSize();
		System.setProperty("os.name", sOsName);

		int i = "-uninstall".equals(asArg[0]) ? 1 : 0;
		CustomCodeAction action = (CustomCodeAction) Class.forName(asArg[i]).getDeclaredConstructor().newInstance();
		if (i == 1)
		{
			System.out.println(action.getUninstallStatusMessage());
			action.uninstall(new UninstallerProxy());
			return;
		}
		InstallerProxy ip = new InstallerProxy();
		for (i++; i < asArg.length; i++)
		{
			String[] asPair = asArg[i].split("=", 2);
			ip.mVariables.put(asPair[0], asPair[1]);
		}
		System.out.println(action.getInstallStatusMessage());
		try
		{
			action.install(ip);
			ip.mSet.forEach((sName, oValue) -> System.out.println(sName + "=" + oValue));
		}
		catch (InstallException e)
		{
			System.out.println(e);
		}
	}
}
