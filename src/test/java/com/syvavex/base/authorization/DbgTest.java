package com.syvavex.base.authorization;

import android.widget.ImageView;
import com.syvavex.AppDriver;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class DbgTest {
    @Test
    public void dbg() {
        ShadowLog.stream = System.out;
        try { System.out.println("DBG get=" + com.sebbia.utils.SharedHTTPClient.executeGet("https://secure2.boardgames.example/exec/getimage.plx?key=x", null)); } catch (Throwable t) { t.printStackTrace(System.out); }
        AppDriver app = new AppDriver();
        AppDriver.click(app.currentTab(), R.id.signupButton);
        SignupActivity signup = Screens.opened(SignupActivity.class);
        AppDriver.run(3000);
        System.out.println("DBG captcha=" + ((ImageView) signup.findViewById(R.id.captcha)).getDrawable()
            + " err=" + signup.findViewById(R.id.errorCaptchaMessage).getVisibility() + " text=" + standin.HttpStandIn.latestCaptchaText());
    }
}
