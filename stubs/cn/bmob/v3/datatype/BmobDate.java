// Stand-in for the Bmob SDK's BmobDate: the type of the cloud models' date fields (the app never makes one).
package cn.bmob.v3.datatype;

import java.io.Serializable;

/**
 * Holds no date in this stub, unlike Bmob's BmobDate.
 */
public class BmobDate implements Serializable {
}
