/*
 * Shows a chat room for people currently within Bluetooth range and lets the user send text to all
 * of them via Rooms. The screen is built once in onCreate: a header with title and nearby count, a
 * scrolling list of bubbles, and an input row. While resumed, the activity sets Rooms.open and
 * listens on Bus. Each changed() call refreshes the subtitle and rebuilds the bubbles only when a
 * signature of the lines has changed.
 */
package de.brivoto.nahbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

/** Orts-Raum: Chat mit allen, die gerade per Bluetooth in der Nähe sind. */
public class RoomActivity extends Activity implements Bus.L
{
    /**
     * These views are created in onCreate and later read by send and changed.
     */
    private TextView sub;
    private LinearLayout box;
    private ScrollView sv;
    private EditText input;
    /**
     * -1 never equals a line signature, so the next changed() always rebuilds the list.
     */
    private int shown = -1;

    @Override protected void onCreate( Bundle b )
    {
        super.onCreate( b );
        LinearLayout page = Ui.column( this );
        page.setBackgroundColor( Ui.BG );

        // ---- Kopfzeile -------------------------------------------
        LinearLayout top = Ui.row( this );
        top.setPadding( dp( 8 ), dp( 8 ), dp( 12 ), dp( 8 ) );
        top.setGravity( Gravity.CENTER_VERTICAL );
        ImageView back = Ui.iconButton( this,
                R.drawable.ic_back, Ui.TEXT, 0, 44 );
        back.setOnClickListener( v -> finish() );
        top.addView( back );

        LinearLayout titles = Ui.column( this );
        // When an event is running, its name replaces the default room title.
        String ev = Events.running( this );
        titles.addView( Ui.text( this,
                ev != null ? "\uD83C\uDF89  " + ev : L.t( "\uD83D\uDCAC  Orts-Raum" ),
                20, Ui.TEXT, Ui.BOLD ) );
        // The subtitle starts empty and is filled by changed() with the nearby count.
        sub = Ui.text( this, "", 13, Ui.TEXT2, Ui.REGULAR );
        titles.addView( sub );
        top.addView( titles, Ui.margins(
                Ui.lp( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1 ), dp( 6 ), 0, 0, 0 ) );

        TextView info = Ui.text( this, "ⓘ",
                20, Ui.TEXT2, Ui.REGULAR );
        info.setPadding( dp( 10 ), dp( 6 ), dp( 6 ), dp( 6 ) );
        // The dialog's neutral button clears the room history through Rooms.clear.
        info.setOnClickListener( v -> new AlertDialog.Builder( this )
                .setTitle( "Orts-Raum" )
                .setMessage( L.t( "Hier schreibst du mit allen, die gerade per Bluetooth in deiner Nähe sind – im Café, in der Bahn, auf dem " )
                        + L.t( "Festival. Jede Nachricht geht einzeln Ende-zu-Ende-verschlüsselt an jede Person in Reichweite. " )
                        + L.t( "Der Server sieht nichts davon. Alles verschwindet nach 2 Stunden.\n\nBitte freundlich bleiben 💚" ) )
                .setPositiveButton( "Ok", null )
                .setNeutralButton( L.t( "Verlauf leeren" ),
                        ( d, w ) -> Rooms.clear( this ) )
                .show() );
        top.addView( info );
        page.addView( top );

        // ---- Verlauf -----------------------------------------------
        sv = new ScrollView( this );
        box = Ui.column( this );
        box.setPadding( dp( 14 ), dp( 6 ), dp( 14 ), dp( 12 ) );
        sv.addView( box );
        // Zero height with weight 1 lets the scroll view take all space between header and input
        // row.
        page.addView( sv, Ui.lp( LinearLayout.LayoutParams.MATCH_PARENT, 0, 1 ) );

        // ---- Eingabe -----------------------------------------------
        LinearLayout row = Ui.row( this );
        row.setPadding( dp( 12 ), dp( 8 ), dp( 12 ), dp( 10 ) );
        row.setBackgroundColor( Ui.SURFACE );
        row.setGravity( Gravity.CENTER_VERTICAL );
        // The field takes at most 500 characters and grows up to four lines.
        input = Ui.field( this,
                L.t( "An alle in der Nähe …" ), 500 );
        Ui.incognito( input );
        input.setInputType( android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE );
        input.setMaxLines( 4 );
        row.addView( input, Ui.lp( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1 ) );
        TextView send = Ui.button( this, L.t( "Senden" ), 0 );
        send.setOnClickListener( v -> send() );
        row.addView( send, Ui.margins( Ui.lp(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ), dp( 8 ), 0, 0, 0 ) );
        page.addView( row );

        Ui.edgeToEdge( this, page );
        setContentView( page );
    }

    /**
     * Trims the input and does nothing when it is empty. On a successful send it clears the field
     * and reports how many people got the message.
     */
    private void send()
    {
        String t = input.getText().toString().trim();
        if( t.isEmpty() ) return;
        // With nobody in range, the text stays in the field and only a notice is shown.
        if( Rooms.present( this ).isEmpty() )
        {
            Ui.toast( this, L.t(
                    "Gerade ist niemand per Bluetooth in Reichweite" ) );
            return;
        }
        // Rooms.send returns the number of recipients, which picks the singular or plural wording.
        int n = Rooms.send( this, t );
        input.setText( "" );
        Ui.toast( this, "An " + n
                + L.t( n == 1 ? " Person" : " Leute" )
                + L.t( " in der Nähe" ) );
    }

    @Override protected void onResume()
    {
        super.onResume();
        // Rooms.open is true only between onResume and onPause.
        Rooms.open = true;
        Bus.add( this );
        // Resetting the signature forces a full rebuild, since the list may have changed while
        // paused.
        shown = -1;
        changed();
    }

    @Override protected void onPause()
    {
        super.onPause();
        Rooms.open = false;
        // Unregistering stops changed() calls while the screen is not visible.
        Bus.remove( this );
    }

    @Override public void changed()
    {
        // The subtitle is refreshed on every call, even when the list itself is not rebuilt.
        int nearby = Rooms.present( this ).size();
        sub.setText( nearby == 0
                ? L.t( "Gerade niemand in Bluetooth-Reichweite" )
                : nearby == 1 ? L.t( "1 Person in Reichweite" )
                : nearby + L.t( " Leute in Reichweite" ) );

        List<Rooms.Line> lines = Rooms.lines( this );
        // The list is rebuilt only when the lines differ from the last render.
        int sig = sig( lines );
        if( sig == shown ) return;
        shown = sig;
        box.removeAllViews();

        // With no lines, a centred placeholder replaces the list.
        if( lines.isEmpty() )
        {
            TextView empt = Ui.text( this,
                    L.t( "Noch still hier.\n\nSag Hallo an alle, die gerade in deiner Nähe sind – " )
                    + L.t( "vielleicht sitzt jemand am Nebentisch 👀\n\nNachrichten verschwinden nach 2 Stunden." ),
                    15, Ui.TEXT2, Ui.REGULAR );
            empt.setGravity( Gravity.CENTER );
            empt.setLineSpacing( 0, 1.25f );
            box.addView( empt, Ui.margins( Ui.lp(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ),
                    dp( 16 ), dp( 60 ), dp( 16 ), 0 ) );
            return;
        }

        for( Rooms.Line ln : lines )
        {
            LinearLayout bubble = Ui.column( this );
            bubble.setPadding( dp( 12 ), dp( 8 ), dp( 12 ), dp( 9 ) );
            // Own bubbles use the petrol colour and align to the right; others use the second
            // surface colour, align left and show the sender's name.
            bubble.setBackground( Ui.rounded( ln.mine
                    ? Ui.PETROL : Ui.SURFACE2, dp( 16 ) ) );
            if( !ln.mine )
            {
                TextView name = Ui.text( this, ln.name,
                        13, Ui.PETROL_LIGHT, Ui.BOLD );
                // Tapping a name opens a profile only for a stored peer that has one.
                name.setOnClickListener( v -> {
                    Peer p = Store.get( this ).peer( ln.from );
                    if( p != null && p.hasProfile() )
                        startActivity( new Intent( this, ProfileActivity.class )
                                .putExtra( "id", ln.from ) );
                } );
                bubble.addView( name );
            }
            TextView body = Ui.text( this, Links.decorate( ln.text,
                    ln.text, ln.mine ? 0xFFFFFFFF : Ui.PETROL_LIGHT ), 15,
                    ln.mine ? 0xFFFFFFFF : Ui.TEXT, Ui.REGULAR );
            // The body is clickable only if it contains links. For others' messages the sender id
            // is passed along; for own messages null.
            if( !Links.find( ln.text ).isEmpty() )
                body.setOnClickListener( v -> Links.openFromText( this,
                        ln.text, ln.mine ? null : ln.from ) );
            bubble.addView( body );
            TextView meta = Ui.text( this, Safety.hm( ln.ts ),
                    11, ln.mine ? 0xB3FFFFFF : Ui.TEXT3, Ui.REGULAR );
            meta.setGravity( Gravity.END );
            bubble.addView( meta, Ui.lp( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

            LinearLayout wrap = Ui.row( this );
            wrap.setGravity( ln.mine ? Gravity.END : Gravity.START );
            wrap.addView( bubble, Ui.lp( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
            // The bubble's params exist only after the addView above, so margins are set
            // afterwards: 50 dp on the side facing away from the sender.
            bubble.setMinimumWidth( dp( 90 ) );
            ( (LinearLayout.LayoutParams) bubble.getLayoutParams() ).setMargins(
                    ln.mine ? dp( 50 ) : 0, 0, ln.mine ? 0 : dp( 50 ), 0 );
            box.addView( wrap, Ui.margins( Ui.lp(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ), 0, dp( 6 ), 0, 0 ) );
        }
        // After a rebuild the view scrolls to the newest line.
        Ui.scrollEnd( sv );
    }

    /**
     * Converts density-independent pixels to pixels for this activity.
     */
    private int dp( float v ) { return Ui.dp( this, v ); }

    /**
     * Order-sensitive hash over time, sender, text and ownership of each line, seeded with the
     * count. Reordered or edited lines give a different value.
     */
    private static int sig( List<Rooms.Line> lines )
    {
        int h = lines.size();
        for( Rooms.Line ln : lines )
            h = 31 * h + Objects.hash( ln.ts, ln.from, ln.text, ln.mine );
        // Clearing the sign bit keeps the result in 0..Integer.MAX_VALUE.
        return h & 0x7fffffff;
    }
}
