/*
 * Runs the custom action in a child JVM through RunAction, with os.name set to Windows, Linux or
 * Mac, install variables passed as NAME=value arguments and user.home pointed at a temporary
 * folder, then checks the files left behind and the printed output. Helpers build file trees under
 * the TemporaryFolder root. The exe helper writes shell scripts that log their own calls to a
 * shared marks file, so a test can see which programs the action started and with which flags. A
 * run that ends with "CHECK_JVM=noRestart" printed last has finished install without an
 * InstallException.
 */
package com.ixdaria.obi.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AobServiceCustomActionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Starts the action through the installer's stand-in in a JVM of its own, where os.name is set
	 * before the action's class loads, and returns all that it printed.
	 */
	static String run(String sOsName, File fHome, String... asArg) throws Exception
	{
		// The child uses the same Java as the test run. The classpath is relative, so tests must
		// run from the project root. Headless mode makes a dialog throw instead of waiting for a
		// click.
		List<String> asCmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Dos.name=" + sOsName, "-Duser.home=" + fHome, "-Djava.awt.headless=true",
			"-cp", "target/classes", "com.zerog.ia.api.pub.RunAction"));
		asCmd.addAll(List.of(asArg));
		// Stderr is merged into the output, so stack traces from the action reach the returned
		// text, where the tests search them.
		Process p = new ProcessBuilder(asCmd).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe. The exit
		// code is never checked, so callers judge success from the text alone.
		String sOut = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return sOut;
	}

	/** Makes a file, with its folders, under fDir. */
	static File file(File fDir, String sPath) throws IOException
	{
		File fFile = new File(fDir, sPath);
		// The parent folders must exist before createNewFile. createNewFile leaves an existing
		// file as it is.
		fFile.getParentFile().mkdirs();
		fFile.createNewFile();
		return fFile;
	}

	/** Makes an executable that appends its name and arguments to the mark file. */
	private void exe(File fDir, String sPath) throws IOException
	{
		File fExe = file(fDir, sPath);
		// A call such as "unBkpMgr.exe -silent" appends the line "unBkpMgr.exe -silent" to marks.
		Files.writeString(fExe.toPath(), "#!/bin/sh\necho \"$(basename \"$0\") $@\" >> " + tmp.getRoot() + "/marks\n");
		fExe.setExecutable(true);
	}

	private String marks() throws IOException
	{
		// The marks file exists only once some script has run, so this read throws if none did.
		return Files.readString(new File(tmp.getRoot(), "marks").toPath());
	}

	/**
	 * Each call gets a fresh home folder. OBM_HOME carries the earlier install folder, and an
	 * empty string means none is known.
	 */
	private String runWindows(File fInstall, String sLastInstallDir) throws Exception
	{
		return run("Windows 10", tmp.newFolder(), AobServiceCustomAction.class.getName(),
			"USER_INSTALL_DIR=" + fInstall, "PRODUCT_NAME=Foo", "OBM_HOME=" + sLastInstallDir,
			"DESKTOP=" + tmp.getRoot() + "/desk", "WIN_PROGRAMS_MENU=" + tmp.getRoot() + "/menu",
			"WIN_COMMON_DESKTOP=" + tmp.getRoot() + "/alldesk", "WIN_COMMON_PROGRAMS_MENU=" + tmp.getRoot() + "/allmenu");
	}

	/**
	 * Creates six links per name: a desktop link, plus a menu folder holding the product link and
	 * Uninstall.lnk, for both the user and the all-users locations. The paths it returns are
	 * relative to the temporary root.
	 */
	private String[] shortcuts(String sName) throws IOException
	{
		String[] asLnk = { "desk/" + sName + ".lnk", "menu/" + sName + "/" + sName + ".lnk", "menu/" + sName + "/Uninstall.lnk",
			"alldesk/" + sName + ".lnk", "allmenu/" + sName + "/" + sName + ".lnk", "allmenu/" + sName + "/Uninstall.lnk" };
		for (String sLnk : asLnk)
			file(tmp.getRoot(), sLnk);
		return asLnk;
	}

	/**
	 * The path is the failure message, so a failing check names the leftover.
	 */
	private void assertGone(File fDir, String... asPath)
	{
		for (String sPath : asPath)
			assertFalse(sPath, new File(fDir, sPath).exists());
	}

	@Test
	public void installMovesLogAndConfigIntoObm() throws Exception
	{
		File fHome = tmp.newFolder("home");
		File fInstall = tmp.newFolder("app");
		file(fInstall, "log/new.log");
		file(fInstall, "config/conf.xml");
		String sOut = run("Linux", fHome, AobServiceCustomAction.class.getName(), "USER_INSTALL_DIR=" + fInstall);
		assertTrue(sOut, sOut.endsWith("CHECK_JVM=noRestart\n"));
		assertTrue(new File(fHome, ".obm/log/new.log").exists());
		assertTrue(new File(fHome, ".obm/config/conf.xml").exists());
		assertGone(fInstall, "log", "config");

		// an existing ~/.obm/log, even an empty one, is left as it is, and so is the install folder's log
		File fLog = tmp.newFolder("home2", ".obm", "log");
		file(fInstall, "log/newer.log");
		run("Linux", fLog.getParentFile().getParentFile(), AobServiceCustomAction.class.getName(), "USER_INSTALL_DIR=" + fInstall);
		assertEquals(0, fLog.list().length);
		assertTrue(new File(fInstall, "log/newer.log").exists());
	}

	@Test
	public void windowsCleansTheInstallFolderWhenNoEarlierOneIsKnown() throws Exception
	{
		File fInstall = tmp.newFolder("app");
		String[] asLnk = shortcuts("Foo");
		exe(fInstall, "bin/unBkpMgr.exe");
		exe(fInstall, "bin/SystemTray.exe");
		// These are the entries the action is expected to remove. data and readme.txt must
		// survive.
		for (String sPath : new String[] { "jvm/x", "ipc/x", "licenses/x", "Uninstall/x", "custom.xml", "version.txt", "MyLog.txt" })
			file(fInstall, sPath);
		file(fInstall, "data/keep.txt");
		file(fInstall, "readme.txt");

		String sOut = runWindows(fInstall, "");
		assertTrue(sOut, sOut.endsWith("CHECK_JVM=noRestart\n"));
		assertGone(tmp.getRoot(), asLnk);
		// Only the uninstaller ran. SystemTray.exe exists but was not started.
		assertEquals("unBkpMgr.exe -silent\n", marks());
		assertEquals(Set.of("data", "readme.txt"), Set.of(fInstall.list()));
	}

	@Test
	public void windowsCleansTheEarlierInstallFolder() throws Exception
	{
		File fInstall = tmp.newFolder("app");
		File fLast = tmp.newFolder("OldApp");
		String[] asLnk = shortcuts("OldApp");
		String[] asProductLnk = shortcuts("Foo");
		exe(fLast, "bin/SystemTray.exe");
		file(fLast, "log/old.log");
		file(fLast, "readme.txt");
		file(fInstall, "bin/x");
		file(fInstall, "custom.xml");

		// With a known earlier folder, that folder is cleaned instead. The new install folder and
		// the Foo shortcuts are left untouched.
		String sOut = runWindows(fInstall, fLast.getPath());
		assertTrue(sOut, sOut.endsWith("CHECK_JVM=noRestart\n"));
		assertGone(tmp.getRoot(), asLnk);
		for (String sLnk : asProductLnk)
			assertTrue(sLnk, new File(tmp.getRoot(), sLnk).exists());
		assertEquals("SystemTray.exe -silent\n", marks());
		assertEquals(Set.of("readme.txt"), Set.of(fLast.list()));
		assertEquals(Set.of("bin", "custom.xml"), Set.of(fInstall.list()));
	}

	@Test
	public void windowsDeletesAnIdleJvmOrAsksForARestart() throws Exception
	{
		File fInstall = tmp.newFolder("my app");
		file(fInstall, "jvm/x");
		exe(fInstall, "bin/Scheduler.exe");
		// OBM_HOME names a path that does not exist.
		String sOut = runWindows(fInstall, tmp.getRoot() + "/none");
		assertTrue(sOut, sOut.endsWith("CHECK_JVM=noRestart\n"));
		assertGone(fInstall, "jvm");
		assertEquals("Scheduler.exe -r\n", marks());

		// with SystemTray.exe the JVM is in use: the restart question comes, and headless it fails
		file(fInstall, "jvm/x");
		exe(fInstall, "bin/SystemTray.exe");
		sOut = runWindows(fInstall, tmp.getRoot() + "/none");
		assertTrue(sOut, sOut.contains("JOptionPane.showConfirmDialog"));
		assertTrue(sOut, sOut.contains("NonfatalInstallException"));
	}

	@Test
	public void aFailureIsLoggedInTheInstallFolder() throws Exception
	{
		File fInstall = tmp.newFolder("app");
		file(fInstall, "jvm/x");
		// No bin/Scheduler.exe exists here, so starting it fails.
		String sOut = runWindows(fInstall, tmp.getRoot() + "/none");
		assertTrue(sOut, sOut.contains("com.zerog.ia.api.pub.NonfatalInstallException: Unable to write install dir"));
		assertTrue(Files.readString(new File(fInstall, "Install_Error.log").toPath()).contains("bin/Scheduler.exe"));
	}

	@Test
	public void macStopsTheSchedulerAndEmptiesTheInstallFolder() throws Exception
	{
		File fHome = tmp.newFolder("home");
		File fInstall = tmp.newFolder("app");
		// newFolder creates ipc/Scheduler, and fIpc is ipc. The install folder's ipc is a link to
		// it, so the stop file written through the link is still there after the install folder is
		// emptied.
		File fIpc = tmp.newFolder("ipc", "Scheduler").getParentFile();
		Files.createSymbolicLink(new File(fInstall, "ipc").toPath(), fIpc.toPath());
		Files.writeString(file(fInstall, "home.txt").toPath(), "/home/someone");
		file(fInstall, "log/a.log");
		file(fInstall, "bin/x");
		// The time-based name keeps this startup item apart from leftovers of other runs.
		String sName = "obm-test-" + System.nanoTime();
		// This is a real system folder outside the temporary root, so the test needs write access
		// there. The action must remove it.
		File fStartup = file(new File("/Library/StartupItems"), sName + "/x").getParentFile();

		String sOut = run("Mac OS X", fHome, AobServiceCustomAction.class.getName(),
			"USER_INSTALL_DIR=" + fInstall, "PRODUCT_NAME=" + sName);
		assertTrue(sOut, sOut.endsWith("CHECK_JVM=noRestart\n"));
		File fObm = new File(fHome, ".obm");
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(fObm.toPath())));
		assertEquals("/home/someone", Files.readString(new File(fObm, "home.txt").toPath()));
		assertTrue(new File(fObm, "log/a.log").exists());
		assertTrue(new File(fIpc, "Scheduler/stop").exists());
		assertEquals(0, fInstall.list().length);
		assertFalse(fStartup.exists());
	}
}
