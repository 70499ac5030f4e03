/*
 * Prepares a machine for a new install of the product during the installer's install step. It
 * moves the log and config folders from the install folder into a .obm folder in the user's home,
 * but only when they are not already there, and then branches by platform. On Windows it deletes
 * old desktop and program-menu shortcuts, runs any old uninstaller silently, deletes matching
 * leftovers and may ask for a restart. On Mac it opens permissions on the home folder, creates the
 * scheduler's stop file and empties the install folder. Any failure is written to an error log in
 * the install folder and rethrown as a non-fatal install error.
 */
package com.ixdaria.obi.ia;

import com.ixdaria.afc.util.FileUtil;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

public class AobServiceCustomAction extends CustomCodeAction
{
	private static final String USER_INSTALL_DIR = "$USER_INSTALL_DIR$";
	private static final String INSTALL_OBS_SERVICE = "$INSTALL_OBS_SERVICE$";
	private static final String UNINSTALL_OBS_SERVICE = "$UNINSTALL_OBS_SERVICE$";
	
	/**
	 * Both flags are read once, when the class loads, from the os.name system property; on any
	 * other system neither platform branch in install runs.
	 */
	private static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");
	private static final boolean IS_MAC = System.getProperty("os.name").startsWith("Mac");
	/**
	 * Set at the start of install and read later by removeMac to find the startup folders to
	 * delete; while it is null or empty, removeMac skips those folders.
	 */
	private String PRODUCT_NAME;
	 /**
	  * Keys are name fragments that removeOldWin matches, ignoring case, against each entry of an
	  * install folder; the values are never read. HashMap gives no iteration order, so the order
	  * of matching is unspecified.
	  */
	 private static HashMap install_directory = new HashMap();
      
     static
      {
          install_directory.put("jvm","jvm");
          install_directory.put("bin","bin");
          install_directory.put("log", "log");
          install_directory.put("ipc", "ipc");
          install_directory.put("licenses", "licenses");
          install_directory.put("Uninstall", "Uninstall");
          install_directory.put("custom.xml", "custom.xml");
          install_directory.put("version.txt", "version.txt");
      }
	public void install(InstallerProxy ip) throws InstallException
	{
		PRODUCT_NAME= ip.substitute("$PRODUCT_NAME$");
		String sInstallDir = ip.substitute(USER_INSTALL_DIR);
		// Gives CHECK_JVM a value on every path; only a YES answer to the restart prompt below
		// changes it to Restart.
		ip.setVariable("CHECK_JVM", "noRestart");
		
		try
		{
			File home_dir = new File(System.getProperty("user.home") +File.separator+".obm");
			File fSrc_log = new File(sInstallDir +File.separator+"log");
			File fDest_log= new File(home_dir, "log");

			if(!home_dir.exists())
			{
				home_dir.mkdir();
			}
			
			// Moved only when the destination is absent, so a log folder already in ~/.obm is kept
			// and the one in the install folder stays where it is.
			if(fSrc_log.exists() && !fDest_log.exists())
			{
				fSrc_log.renameTo(fDest_log);
			}
			
			File fSrc_config = new File(sInstallDir +File.separator+"config");
			File fDest_config= new File(home_dir, "config");

			
			if(fSrc_config.exists() && !fDest_config.exists())
			{
				fSrc_config.renameTo(fDest_config);
				
			}
						
			if(IS_WINDOWS)
			{
				String sDesktopDir = ip.substitute("$DESKTOP$");
				String sProgramDir = ip.substitute("$WIN_PROGRAMS_MENU$");
	    		String sALLDesktopDir = ip.substitute("$WIN_COMMON_DESKTOP$");
	    		String sALLProgramDir = ip.substitute("$WIN_COMMON_PROGRAMS_MENU$");
	    		
				File fJvmDir = new File(sInstallDir+File.separator+"jvm");
				File fsys = new File(sInstallDir+File.separator+"bin"+File.separator+ "SystemTray.exe");
				
				// A null or empty value means no earlier install folder is recorded, so the first
				// branch removes shortcuts named after the product and cleans the current folder.
				// Otherwise shortcuts are named after the last folder's name: C:\Apps\Foo gives
				// Foo.lnk on the desktop, and Foo\Foo.lnk plus Foo\Uninstall.lnk in the program
				// menus.
				String sLastInstallDir = ip.substitute("$OBM_HOME$");
				
				// remove the shortcuts and files left by a previous installation
				if(sLastInstallDir == null || "".equals(sLastInstallDir))
				{
					File fdesktoplnk = new File(sDesktopDir, PRODUCT_NAME+".lnk");
					if (fdesktoplnk.exists())
						fdesktoplnk.delete();
					
					File fProgramDir = new File(sProgramDir, PRODUCT_NAME);
					File fProgramDirlnk = new File(fProgramDir,PRODUCT_NAME+".lnk");
					if (fProgramDirlnk.exists())
						fProgramDirlnk.delete();
						
					File fProgramDirUninstalllnk = new File(fProgramDir, "Uninstall.lnk");
					if (fProgramDirUninstalllnk.exists())
						fProgramDirUninstalllnk.delete();
			
					
					File fALLDesktopDirlnk = new File(sALLDesktopDir, PRODUCT_NAME+".lnk");
					if (fALLDesktopDirlnk.exists())
						fALLDesktopDirlnk.delete();				
					
					File fALLProgramDir = new File(sALLProgramDir, PRODUCT_NAME);
					File fALLProgramDirlnk = new File(fALLProgramDir,PRODUCT_NAME+".lnk");
					if (fALLProgramDirlnk.exists())
						fALLProgramDirlnk.delete();	
					
					File fALLProgramDirUninstalllnk= new File(fALLProgramDir,"Uninstall.lnk");
					if (fALLProgramDirUninstalllnk.exists())
						fALLProgramDirUninstalllnk.delete();					
				
					removeOldWin(sInstallDir);
				}
				else
				{
					File fLast = new File(sLastInstallDir);
					
					File fdesktoplnk = new File(sDesktopDir, fLast.getName()+".lnk");
					if (fdesktoplnk.exists())
						fdesktoplnk.delete();
					
					File fProgramDir = new File(sProgramDir, fLast.getName());				
					File fProgramDirlnk = new File(fProgramDir,fLast.getName()+".lnk");
					if (fProgramDirlnk.exists())
						fProgramDirlnk.delete();
					
					File fProgramDirUninstalllnk = new File(fProgramDir,"Uninstall.lnk");
					if (fProgramDirUninstalllnk.exists())
						fProgramDirUninstalllnk.delete();
					
					File fALLDesktopDirlnk = new File(sALLDesktopDir,fLast.getName()+".lnk");
					if (fALLDesktopDirlnk.exists())
						fALLDesktopDirlnk.delete();	
					
					File fAllProgramDir = new File(sALLProgramDir, fLast.getName());
					File fALLProgramDirlnk = new File(fAllProgramDir,fLast.getName()+".lnk");
					if (fALLProgramDirlnk.exists())
						fALLProgramDirlnk.delete();	
					
					File fALLProgramDirUninstalllnk = new File(fAllProgramDir,"Uninstall.lnk");
					if (fALLProgramDirUninstalllnk.exists())
						fALLProgramDirUninstalllnk.delete();
					
					removeOldWin(sLastInstallDir);
				}

				// Checked after the cleanup, so it sees what is left in the current folder. YES
				// flags a restart. NO ends the installer process at once.
				if(fJvmDir.exists() && fsys.exists())
				{
				    int n = JOptionPane.showConfirmDialog(null,"Please restart system to continue setup!!!!\n Do you want restart now?","Message", JOptionPane.YES_NO_OPTION);
					if(n == JOptionPane.YES_OPTION)
					{
						ip.setVariable("CHECK_JVM", "Restart");
					}	
					else 
						System.exit(0);
	
				}

				if(fJvmDir.exists() && !fsys.exists()) // should remove Jvm directory if not run any process related
				{
					FileUtil.deleteTree(fJvmDir);
					
					// The jvm folder is deleted first; Scheduler.exe is then run with -r from the
					// current bin folder, install waits for it to exit, and then pauses three more
					// seconds.
					Process pUninstall=Runtime.getRuntime().exec(new String[] { sInstallDir+File.separator+"bin"+File.separator + "Scheduler.exe", "-r" });
					pUninstall.waitFor();	
					Thread.sleep(3000);
				}
				
				
			}	
			
			// Makes everything moved into ~/.obm readable by any user and writable by its owner only.
			if(IS_MAC)
			{
				String []asCmd = { "/bin/chmod", "-R", "755", home_dir.getAbsolutePath() };
				Process	p = Runtime.getRuntime().exec(asCmd);
				p.waitFor();
				// home.txt is copied after the chmod above and before removeMac, which deletes
				// every entry of the install folder, including this source file.
				File Checkhome_txt = new File(sInstallDir +File.separator+"home.txt");
				File new_home= new File(home_dir.getAbsolutePath() +File.separator+"home.txt");

				if(Checkhome_txt.exists())
				{
					FileUtil.copy(Checkhome_txt,new_home);
				}
				removeMac(sInstallDir);
			
				// Checked after removeMac has deleted the install folder's contents, so the file
				// is seen only if it remained; the process then exits with status 1 once the
				// dialog is closed.
				File fRunning = new File(sInstallDir, "ipc/Scheduler/running");
				if(fRunning.exists())
				{
					JOptionPane.showMessageDialog(null,"Please restart system to continue setup!!!!!!!");
					System.exit(1);
				}

			}
			
		}
		catch (Exception e)
		{
			// The message is logged before the exception is wrapped, so the log keeps the cause
			// even though the installer only receives a non-fatal error.
			printError(sInstallDir, e.getMessage());
			e.printStackTrace();
			throw new NonfatalInstallException("Unable to write install dir"+  e.getMessage());
		}
	}	
	
	public void uninstall(UninstallerProxy up) throws InstallException 
	{
	}
	
	/**
	 * Stops the scheduler by creating ipc/Scheduler/stop with touch, then waits three seconds so
	 * it can react before the folder is emptied. Errors from touch or from the wait are ignored,
	 * so deletion goes ahead regardless. Every direct child of the install folder is then deleted,
	 * followed by the product's startup folders under /System/Library/StartupItems and
	 * /Library/StartupItems, both named by PRODUCT_NAME.
	 */
	private void removeMac(String sInstallDir) throws IOException
	{
		
		File fInstallDir = new File(sInstallDir);
		File fSchedulerIpc = new File(sInstallDir, "ipc/Scheduler/stop");
		String []asCmd = new String[2];
		asCmd[0] = "touch";
		asCmd[1] = fSchedulerIpc.getAbsolutePath();
		
		try
		{
			Process	p = Runtime.getRuntime().exec(asCmd);
			p.waitFor();
			Thread.sleep(3000);
		}
		catch (IOException e)
		{
		}
		catch (InterruptedException e)
		{
		}
		
		// list returns null when the folder is missing or unreadable, and the loop condition then
		// stops at once.
		String[] asChild = fInstallDir.list();
		for (int i = 0; asChild != null && i < asChild .length; i++)
		{
			String sName = asChild[i];
			String sPath = new File(fInstallDir, sName).getAbsolutePath();
			FileUtil.deleteTree(sPath);
		}
		
		if(PRODUCT_NAME == null || "".equals(PRODUCT_NAME))
		{
			return;
		}
		else
		{
			File fStartupDir = new File("/System/Library/StartupItems/", PRODUCT_NAME);
			if(fStartupDir.exists())
			{
				FileUtil.deleteTree(fStartupDir);
			}
			
			File fStartup_LocalDir = new File("/Library/StartupItems/", PRODUCT_NAME);
			if(fStartup_LocalDir.exists())
			{
				FileUtil.deleteTree(fStartup_LocalDir);
			}
		}
		
	}
	
	private void removeWin(String sLastInstallDir) throws IOException, InterruptedException
	{
		sLastInstallDir = sLastInstallDir.substring(0, sLastInstallDir.length()-1);
		File fUninstallDir = getUninstallDir(sLastInstallDir);
		File f = getUninstallExec(fUninstallDir);
		Process p = Runtime.getRuntime().exec(new String[] { f.getAbsolutePath() });
		p.waitFor();
		Thread.sleep(3000);
	}

	/**
	 * Returns the first file whose name starts with Uninstall and ends with .exe, in listFiles
	 * order, which is unspecified; a non-directory or no match gives null.
	 */
	private File getUninstallExec(File fUninstallDir)
	{
		if (fUninstallDir.isDirectory())
		{
			File[] fChild = fUninstallDir.listFiles();
			for (int i = 0; fChild.length != 0 && i < fChild.length; i++)
			{
				File fFile = fChild[i];
				if (fFile.isFile() && fFile.getName().startsWith("Uninstall") && fFile.getName().endsWith(".exe"))
					return fFile;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first child, file or folder, whose name starts with Uninstall, or null when the
	 * path is not an existing folder or nothing matches.
	 */
	private File getUninstallDir(String sLastInstallDir)
	{
		File fLastInstallDir = new File(sLastInstallDir);
		if (fLastInstallDir.exists() && fLastInstallDir.isDirectory())
		{
			File[] fDir = fLastInstallDir.listFiles();
			for (int i = 0; fDir.length != 0 && i < fDir.length; i++)
			{
				File fChild = fDir[i];
				if (fChild.getName().startsWith("Uninstall"))
					return fChild;
				
			}
		}
		return null;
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
	 * Runs the old uninstaller with -silent when getUninstallExec finds one, waits for it and then
	 * three more seconds. It then deletes each entry whose lower-cased name contains a lower-cased
	 * install_directory key. Matching is by substring, so Bin, bin_old and jvm.bak are all
	 * removed, while a folder named config is kept.
	 */
	private void removeOldWin(String sInstallDir) throws IOException, InterruptedException
	{
		File f = getUninstallExec(sInstallDir);

		if(f.exists())
		{
			String []sUninstall = {f.getAbsolutePath(),"-silent"};
			Process pUninstall;
				pUninstall = Runtime.getRuntime().exec(sUninstall);
				pUninstall.waitFor();
				Thread.sleep(3000);
		}
		File[] fInstall = new File(sInstallDir).listFiles();
		
		for(int i=0; fInstall!= null && i<fInstall.length; i++)
		{
			File tmp= fInstall[i];
			  Iterator itr = install_directory.entrySet().iterator();
			  while(itr.hasNext())
			  {
				  Map.Entry entry = (Map.Entry)itr.next();
				  String sKey = (String) entry.getKey();
				  if (tmp.getName().toLowerCase().indexOf(sKey.toLowerCase()) != -1)
					{
						if(tmp.isDirectory())
							FileUtil.deleteTree(tmp);
						else
							tmp.delete();
					}
			  }
		}
	}
	
	private File getUninstallExec(String sInstallDir)
	{	
		final String UNINSTALL_V3_EXEC =
							"{0}" + File.separator +
							"bin" + File.separator +
							"unBkpMgr.exe";
		final String UNINSTALL_V4_EXEC =
			"{0}" + File.separator +
			"bin" + File.separator +
			"SystemTray.exe";
		
		Object[] aoParam = new Object[1];
		aoParam[0] = sInstallDir;

		String sUninstallExec = MessageFormat.format(UNINSTALL_V3_EXEC, aoParam);
		File fV3UninstallExec = new File(sUninstallExec);
		if (fV3UninstallExec.exists())
			return fV3UninstallExec;

		
		sUninstallExec = MessageFormat.format(UNINSTALL_V4_EXEC, aoParam);
		File fV4UninstallExec = new File(sUninstallExec);
		return fV4UninstallExec;
	}
	
	/**
	 * FileOutputStream is opened without append, so it truncates the file and the log holds only
	 * the most recent message; a null message is written as the text null. I/O failures are
	 * printed and not rethrown.
	 */
	private void printError(String sInstallDir, String sMsg)
	{
		
		try
		{
			File fErroMsg = new File(sInstallDir, "Install_Error.log");
			
			if(!fErroMsg.exists())
				fErroMsg.createNewFile();
			
			FileOutputStream out = new FileOutputStream(fErroMsg.getAbsolutePath());
			
			PrintStream p = new PrintStream(out);
			
			p.print(sMsg);
			p.close();
			
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
}
