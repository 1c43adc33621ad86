package res;

import cn.com.priberix.haijiyunci.R;

public final class Drawables {
    public static final int notificationIcon = R.drawable.notification_icon;
}
