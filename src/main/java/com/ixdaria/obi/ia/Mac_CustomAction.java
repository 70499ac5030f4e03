/*
 * Registers the installed product as a Mac startup item during install. It creates
 * /Library/StartupItems/<install folder name>, writes the parameter list, the control script and
 * the localized strings into it, sets the tree to mode 755 and starts the item with SystemStarter.
 * If the folder cannot be created, a dialog asks for the installer to be rerun as root and the
 * process exits. Later failures are shown in a dialog and rethrown as a non-fatal install error.
 */
package com.ixdaria.obi.ia;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

public class Mac_CustomAction extends CustomCodeAction
{
    
   private static final String USER_INSTALL_DIR = "$USER_INSTALL_DIR$";
    
    public void install(InstallerProxy ip) throws InstallException
    {
    	String sInstallDir = ip.substitute(USER_INSTALL_DIR);
    	String sDirName = new File(sInstallDir).getName();
    	// The install folder's last name becomes the item name: /Applications/Foo gives
    	// /Library/StartupItems/Foo, and the three writers read that name back with getName.
    	File fStartupDir = new File("/Library/StartupItems", sDirName);

    	// mkdirs also returns false when the folder already exists, so a folder left by an earlier
    	// install ends the process in the same way.
    	if(!fStartupDir.mkdirs())
    	{
    		JOptionPane.showMessageDialog(null,"Install Fail!!!!\n Please restart installer and run as \"root\"!!!!!!!");
    		System.exit(1);
    	}
    	
    	try
    	{
    		writeMacParamFile(fStartupDir);
    		writeMacSchedulerFile(fStartupDir, sInstallDir);
    		writeMacResources(fStartupDir);
    		
    		// Runs after all three files are written, so the mode, including the execute bit the
    		// script needs, covers each of them.
    		String []asCmd = { "/bin/chmod", "-R", "755", fStartupDir.getAbsolutePath() };
    		Process	p = Runtime.getRuntime().exec(asCmd);
    		p.waitFor();
    		Thread.sleep(3000);

    		// Starts the item by its folder name, the same name written as Provides in the
    		// parameter file.
    		String []runCmd = { "/sbin/SystemStarter", "start", sDirName };
    		Process	start = Runtime.getRuntime().exec(runCmd);
    		start.waitFor();
    		
    	}
    	catch (Exception e)
    	{
			JOptionPane.showMessageDialog(null,e.getMessage());
    		throw new NonfatalInstallException("Unable to write install dir"+  e.getMessage());
    	}
    }

    public void uninstall(UninstallerProxy up) throws InstallException
    {
    }

    public String getInstallStatusMessage()
    {
    	return "Installing NT/2000/XP/2003 Services ...";
    }
    
    public String getUninstallStatusMessage()
    {
    	return "Removing NT/2000/XP/2003 Services ...";
    }
        
    /**
     * Writes the control script, named like its folder. It sources rc.common, sets OBM_HOME to the
     * install folder, defines start, stop and restart functions, and passes the first argument to
     * RunService. Stopping creates ipc/Scheduler/stop under OBM_HOME and then sleeps two seconds.
     */
    private void writeMacSchedulerFile(File fStartupDir, String sInstallDir) throws IOException
    {
    	String sProductName = fStartupDir.getName();
    	File fStartupFile = new File(fStartupDir, sProductName);
    	
		BufferedWriter wri = new BufferedWriter(new FileWriter(fStartupFile));

		try
		{
			wri.write("#!/bin/sh");
			wri.newLine();
			wri.newLine();
			wri.write(". /etc/rc.common");
			wri.newLine();
			wri.newLine();
			wri.write("OBM_HOME=\"");
			wri.write(sInstallDir+"\"");
			wri.newLine();
			wri.newLine();
			wri.write("StartService ()");
			wri.newLine();
			wri.write("{");
			wri.newLine();
			wri.write("    ConsoleMessage \"Starting "+sProductName+"\"");
			wri.newLine();
			wri.write("    open \"$OBM_HOME/BackupScheduler.app\"");
			wri.newLine();
			wri.write("}");
			wri.newLine();
			wri.newLine();
			wri.write("StopService ()");
			wri.newLine();
			wri.write("{");
			wri.newLine();
			wri.write("    ConsoleMessage \"Stopping "+sProductName+"\"");
			wri.newLine();
			wri.write("    touch \"$OBM_HOME/ipc/Scheduler/stop\"");
			wri.newLine();
			wri.write("    sleep 2;");
			wri.newLine();
			wri.write("}");
			wri.newLine();
			wri.newLine();
			wri.write("RestartService ()");
			wri.newLine();
			wri.write("{");
			wri.newLine();
			wri.write("    StopService;");
			wri.newLine();
			wri.write("    StartService;");
			wri.newLine();
			wri.write("}");
			wri.newLine();
			wri.newLine();
			wri.write("RunService \"$1\"");
			wri.newLine();
		}
		finally
		{
			wri.close();
		}
    }
    
    /**
     * Writes StartupParameters.plist in the old text plist form, with the product name as both
     * Description and Provides, no Requires, and Disks and Network under Uses.
     */
    private void writeMacParamFile(File fStartupDir) throws IOException
    {
    	String sProductName = fStartupDir.getName();
    	File fParamFile = new File(fStartupDir, "StartupParameters.plist");
    	
		BufferedWriter wri = new BufferedWriter(new FileWriter(fParamFile));

		try
		{
			wri.write("{");
			wri.newLine();
			wri.write("\tDescription = \""+sProductName+"\";");
			wri.newLine();
			wri.write("\tProvides = (\""+sProductName+"\");");
			wri.newLine();
			wri.write("\tRequires = ();");
			wri.newLine();
			wri.write("\tUses = (\"Disks\", \"Network\");");
			wri.newLine();
			wri.write("\tOrderPreference = \"None\";");
			wri.newLine();
			wri.write("}");
			wri.newLine();
		}
		finally
		{
			wri.close();
		}
    }
    
    /**
     * Writes an XML plist whose single key and value are both Starting <name>, the same text the
     * script's StartService passes to ConsoleMessage.
     */
    private void writeMacResources(File fStartupDir) throws IOException
    {
    	String sProductName = fStartupDir.getName();
		File fResourceDir = new File(fStartupDir, "Resources/English.lproj");
    	fResourceDir.mkdirs();
    	File fResourceFile = new File(fResourceDir, "Localizable.strings");
    	
		BufferedWriter wri = new BufferedWriter(new FileWriter(fResourceFile));

		try
		{
			wri.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			wri.newLine();
			wri.write("<!DOCTYPE plist SYSTEM \"file://localhost/System/Library/DTDs/PropertyList.dtd\">");
			wri.newLine();
			wri.write("<plist version=\"0.9\">");
			wri.newLine();
			wri.write("<dict>");
			wri.newLine();
			wri.write("\t<key>Starting "+sProductName+"</key>");
			wri.newLine();
			wri.write("\t<string>Starting "+sProductName+"</string>");
			wri.newLine();
			wri.write("</dict>");
			wri.newLine();
			wri.write("</plist>");
			wri.newLine();
		}
		finally
		{
			wri.close();
		}
    }


}
