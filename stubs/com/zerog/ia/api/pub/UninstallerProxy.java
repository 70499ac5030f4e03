// Stand-in for InstallAnywhere's API: handed to an action's uninstall.
package com.zerog.ia.api.pub;

public class UninstallerProxy
{
}
