/*
 * Runs Mac_CustomAction in a child JVM through AobServiceCustomActionTest.run, with os.name set to
 * Mac OS X and the temporary root as home. It checks the startup item the action writes under
 * /Library/StartupItems: the plist, the script and the strings file, each with mode rwxr-xr-x. It
 * also checks that the SystemStarter log records exactly one start, even after a second install.
 */
package com.ixdaria.obi.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdaria.afc.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs root and the SystemStarter stand-in at /sbin/SystemStarter, as .ci/run sets them up. */
public class Mac_CustomActionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Checks the mode before returning the text, with the path as the failure message.
	 */
	private static String read(File fFile) throws Exception
	{
		assertEquals(fFile.getPath(), "rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(fFile.toPath())));
		return Files.readString(fFile.toPath());
	}

	@Test
	public void installCreatesAndStartsTheStartupItemOnce() throws Exception
	{
		String sName = "obm-test-" + System.nanoTime();
		File fInstall = tmp.newFolder(sName);
		File fStartup = new File("/Library/StartupItems", sName);
		File fLog = new File("/var/log/SystemStarter.log");
		try
		{
			String sOut = AobServiceCustomActionTest.run("Mac OS X", tmp.getRoot(), Mac_CustomAction.class.getName(), "USER_INSTALL_DIR=" + fInstall);
			// The output is exactly the status line, so install set no variables and threw
			// nothing.
			assertEquals("Installing NT/2000/XP/2003 Services ...\n", sOut);
			assertTrue(read(new File(fStartup, "StartupParameters.plist")).contains("\tProvides = (\"" + sName + "\");\n"));
			String sScript = read(new File(fStartup, sName));
			assertTrue(sScript, sScript.startsWith("#!/bin/sh\n\n. /etc/rc.common\n\nOBM_HOME=\"" + fInstall + "\"\n"));
			assertTrue(sScript, sScript.contains("    ConsoleMessage \"Starting " + sName + "\"\n"));
			assertTrue(sScript, sScript.endsWith("RunService \"$1\"\n"));
			assertTrue(read(new File(fStartup, "Resources/English.lproj/Localizable.strings")).contains("\t<key>Starting " + sName + "</key>\n"));
			assertTrue(Files.readAllLines(fLog.toPath()).contains("start " + sName));

			// the folder is there now: a second install stops at the "Install Fail" message
			sOut = AobServiceCustomActionTest.run("Mac OS X", tmp.getRoot(), Mac_CustomAction.class.getName(), "USER_INSTALL_DIR=" + fInstall);
			assertTrue(sOut, sOut.contains("JOptionPane.showMessageDialog"));
			// The log is shared, but the unique name makes this count 1 only if the second run
			// started nothing.
			assertEquals(1, Files.readAllLines(fLog.toPath()).stream().filter(s -> s.equals("start " + sName)).count());
		}
		finally
		{
			// The startup folder lives outside the temporary folder, so it is removed here even
			// when a check fails.
			FileUtil.deleteTree(fStartup);
		}
	}
}
