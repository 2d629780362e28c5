/* Stand-in of the platform: a list plug-in. */
package kd.bos.list.plugin;

import kd.bos.base.AbstractBasePlugIn;

public abstract class AbstractListPlugin extends AbstractBasePlugIn {
}
