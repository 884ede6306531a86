/*
 * Declares an activity that adds nothing and inherits all behaviour from VillageActivity.
 */
package cn.zennozo.androidchan;

import cn.zennozo.support.runtime.android.libmewchan.telvenor.VillageActivity;

public class Activity extends VillageActivity {
	
}
