package net.rendavo.cheikhabdelhamidkichk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The home screen: one button per podcast, each opening that podcast's list. It is the Up parent
 * of the lists and has no parent itself.
 */
public class MainActivity extends AndromoActivity implements View.OnClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each button is routed through onClick by its id.
        findViewById(R.id.podcast1).setOnClickListener(this);
        findViewById(R.id.podcast2).setOnClickListener(this);
        findViewById(R.id.podcast3).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Class<?> screen;
        // Any view other than podcast1 and podcast2 opens the third podcast. A new button needs
        // its own case before the default.
        switch (view.getId()) {
            case R.id.podcast1:
                screen = Podcast30918.class;
                break;
            case R.id.podcast2:
                screen = Podcast_1592993542_0f40792985.class;
                break;
            default:
                screen = Podcast_1592993552_652692898f.class;
                break;
        }
        startActivity(new Intent(this, screen));
    }
}
