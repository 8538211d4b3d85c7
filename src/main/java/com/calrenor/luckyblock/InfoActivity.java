/*
 * Shows a static information screen: it loads a font from the assets, applies it to the top title
 * only, fills six text views with HTML snippets converted by Html.fromHtml, and plays a custom
 * animation when the user leaves through the back button. No state is kept beyond the view and
 * font references.
 */
package com.calrenor.luckyblock;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoActivity extends Activity {
    /**
     * Each view is looked up once in onCreate and keeps the text set there for the life of the
     * screen.
     */
    private TextView txtview1, txtview2, overview, main_overview, main_overview_use, toptxtview, customui;
    private ImageView promo1, promo2;
private Typeface tf;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // createFromAsset throws if fonts/Minecraftia.ttf is missing from the assets, so the
        // screen would fail to open.
        tf= Typeface.createFromAsset(getAssets(),"fonts/Minecraftia.ttf");
        txtview1=findViewById(R.id.txt_1);
        txtview2=findViewById(R.id.txt_2);
        overview=findViewById(R.id.txt_overview);
        main_overview=findViewById(R.id.txt_overview_main);
        main_overview_use=findViewById(R.id.txt_overview_use);
        toptxtview=findViewById(R.id.topview);
        // Only the top view gets this font; the other views keep the typeface from the layout.
        toptxtview.setTypeface(tf);
        customui=findViewById(R.id.txt_customui);

        // These texts go through Html.fromHtml, so entities such as &amp; and &#8217; show as
        // characters and the newline characters collapse into spaces.
        main_overview.setText(Html.fromHtml("<p>The mod adds a new block to the game called a <em>Lucky Gold Block</em>. When mining the new block it can drop diamonds, gear and many other awesome items. The block can also spawn (hostile &amp; friendly) mobs and even structures which you can enter.</p> <p>The <em>Lucky Gold Block</em> becomes a fun entity of the game everytime you find it as you never know what it got in store for you!</p>\n"));
        customui.setText(Html.fromHtml("<p><strong>What are the type of blocks and items the Lucky Blocks can spawn?</strong></p>"));
        main_overview_use.setText(Html.fromHtml("\n<p>Almost any item and block can be dropped. It&#8217;s all based on a random algorithm.Sometimes you will be unlucky and a dangerous mob like a zombie will spawn. Never stand too close!</p>"));
        txtview1.setText(Html.fromHtml("<p>At other times when you are more lucky gold, iron and other valuables can appear.</p>"));
        txtview2.setText(Html.fromHtml("<p>Sometimes a cage can be generated at where you are standing.</p>\n"));
        // Runs of spaces and newlines inside this string collapse to single spaces, since HTML
        // treats them as whitespace; paragraph breaks come only from the p tags.
        overview.setText(Html.fromHtml("<p><strong>Where can I find the <em>Lucky Gold Block </em>and when does it drop what?</strong></p>\n                <p>The block can be found naturally spawned in the world and you can also choose to craft it.\n                 To craft it you will need 4 gold ingots and a dropper.</p>\n                 <p>As the name of the block suggests it&#8217;s all about being lucky. \n                The whole point of the new block is to surprise you with something. What that something is depends on how lucky you are.</p>"));

        }
        /**
         * super.onBackPressed() finishes the activity first; overridePendingTransition must follow
         * that finish to replace the exit animation with push_up_in and push_up_out.
         */
        public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }
}
