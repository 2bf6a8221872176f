/*
 * Feeds the card reader screen scripted ISO-DEP card replies and checks what it shows. A shadow of
 * IsoDep answers each transceive from a shared queue. holdCard fills that queue, then delivers the
 * reader's own foreground-dispatch intent with a mock tag, as the system does when a card is held
 * to the phone. The helpers build replies byte by byte: a selection carrying the card number, a
 * big-endian balance and history records, each ending in the success status word.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayDeque;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardReaderTest.ShadowCard.class)
public class CardReaderTest {

    /**
     * Robolectric's IsoDep, answering with the replies of the card held to the phone, in the order
     * they are queued; when they run out the card is gone (IOException).
     */
    @Implements(IsoDep.class)
    public static class ShadowCard extends ShadowIsoDep {
        /**
         * Static so holdCard can fill it before the IsoDep is built; it is cleared before each
         * test so replies never carry over.
         */
        static final Queue<byte[]> replies = new ArrayDeque<>();
        @RealObject
        private IsoDep isoDep;

        @Implementation
        protected void __constructor__(Tag tag) {
            // Runs the real IsoDep constructor first, then points this shadow's transceive
            // responses at the shared queue, each call taking the next reply.
            Shadow.invokeConstructor(IsoDep.class, isoDep, ClassParameter.from(Tag.class, tag));
            setTransceiveResponseQueue(replies);
        }
    }

    /**
     * These are ISO 7816 status words: 90 00 for success and 6A 83 for record not found, which
     * ends the history read.
     */
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x83};

    private ActivityController<CardReader> controller;
    private CardReader screen;

    @Before
    public void openReader() {
        ShadowCard.replies.clear();
        // A phone with NFC, on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
        // Home's card opens the reader with no extras.
        controller = Robolectric.buildActivity(CardReader.class, new Intent(RuntimeEnvironment.getApplication(), CardReader.class)).setup();
        screen = controller.get();
    }

    /**
     * Joins the parts into one array in order; for example, reply(int4(12500), OK) gives 00 00 30
     * D4 90 00.
     */
    private static byte[] reply(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] r = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    /**
     * Big-endian, most significant byte first: 12500 is 0x30D4, so it becomes 00 00 30 D4.
     */
    private static byte[] int4(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** A history record: type, balance after, amount, then the date as BCD day, month, year, time. */
    private static byte[] record(int type, int finalMoney, int amount, int day, int month, int hour, int minute) {
        // 33 bytes: type at 0, balance after at 2 to 5, amount at 10 to 13, 0x20 0x25 at 26 and
        // 27, then month at 28, day at 29, hour at 30 and minute at 31, with the success word
        // after them. So a day of 0x14 and a month of 0x03 land at 29 and 28, and the history row
        // prints them day first.
        byte[] r = new byte[33];
        r[0] = (byte) type;
        System.arraycopy(int4(finalMoney), 0, r, 2, 4);
        System.arraycopy(int4(amount), 0, r, 10, 4);
        r[26] = 0x20;
        r[27] = 0x25;
        r[28] = (byte) month;
        r[29] = (byte) day;
        r[30] = (byte) hour;
        r[31] = (byte) minute;
        return reply(r, OK);
    }

    private static byte[] selected(byte[] number) {
        // Eight zero bytes, then the eight card-number bytes, then the success word, 18 bytes in
        // all; the reader prints the number as hex in groups of four, so 10 21 9A B3 shows as 1021
        // 9AB3.
        return reply(new byte[8], number, OK);
    }

    /** Holds the card to the phone: the system sends the foreground dispatch intent with the tag. */
    private void holdCard(byte[]... cardReplies) {
        for (byte[] r : cardReplies) ShadowCard.replies.add(r);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(screen);
        // The reader must have enabled foreground dispatch for itself, and its pending intent must
        // target CardReader.
        assertSame(screen, shadowOf(adapter).getEnabledActivity());
        Intent dispatch = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent());
        assertEquals(CardReader.class.getName(), dispatch.getComponent().getClassName());
        // A mock tag that offers only ISO-DEP, delivered through newIntent as a discovered-tag
        // intent.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        controller.newIntent(dispatch.setAction(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String fares(int balance, int fareId) {
        // Integer division gives the number of whole fares the balance pays, so a balance of 0
        // gives 0.
        return String.valueOf(balance / screen.getResources().getInteger(fareId));
    }

    @Test
    public void cardShowsNumberBalanceFaresAndHistory() {
        // The replies come in the reader's order: selection, balance, then history records until
        // NOT_FOUND ends them.
        holdCard(selected(new byte[]{0x10, 0x21, (byte) 0x9A, (byte) 0xB3, 0x00, 0x45, (byte) 0xC6, 0x78}),
                reply(int4(12500), OK),
                record(2, 12500, 10000, 0x14, 0x03, 0x08, 0x15),
                record(1, 2500, 3200, 0x13, 0x03, 0x18, 0x40),
                NOT_FOUND);

        assertEquals(View.GONE, screen.findViewById(R.id.layBalance).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layBalanceFinal).getVisibility());
        assertEquals("1021 9AB3 0045 C678", text(R.id.txtCardNumber));
        // The balance uses comma grouping, 12,500, while the history amounts below use dots,
        // $10.000.
        assertEquals("12,500", text(R.id.txtBalance));
        assertEquals(fares(12500, R.integer.trasnmilenio_price), text(R.id.txtTm));
        assertEquals(fares(12500, R.integer.sitp_price), text(R.id.txtSITP));
        assertEquals(fares(12500, R.integer.transbordo), text(R.id.txtTransbordos));

        ListView history = screen.findViewById(R.id.hGrid);
        ListAdapter rows = history.getAdapter();
        // Two records come before NOT_FOUND, so there are two history rows; type 2 reads as
        // Recarga in the tu_llave colour and type 1 as Pago Pasaje in the accent colour.
        assertEquals(2, rows.getCount());
        View recharge = rows.getView(0, null, history);
        assertEquals("Recarga", ((TextView) recharge.findViewById(R.id.tvTransaccion)).getText().toString());
        assertEquals(screen.getResources().getColor(R.color.tu_llave), ((TextView) recharge.findViewById(R.id.tvTransaccion)).getCurrentTextColor());
        assertEquals("$10.000", ((TextView) recharge.findViewById(R.id.tvValor)).getText().toString());
        assertEquals("$12.500", ((TextView) recharge.findViewById(R.id.tvSaldo)).getText().toString());
        assertEquals("14/03/2025 08:15:00", ((TextView) recharge.findViewById(R.id.tvFecha)).getText().toString());
        View fare = rows.getView(1, null, history);
        assertEquals("Pago Pasaje", ((TextView) fare.findViewById(R.id.tvTransaccion)).getText().toString());
        assertEquals(screen.getResources().getColor(R.color.accentColor), ((TextView) fare.findViewById(R.id.tvTransaccion)).getCurrentTextColor());
        assertEquals("$3.200", ((TextView) fare.findViewById(R.id.tvValor)).getText().toString());
    }

    @Test
    public void zeroBalanceWithDebtShowsTheDebtAndNoFares() {
        // A balance of 0 with no history; the reply after NOT_FOUND makes the balance show as
        // -3,000 and each fare count 0.
        holdCard(selected(new byte[]{0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78}),
                reply(int4(0), OK),
                NOT_FOUND,
                reply(new byte[]{1, 0, 0, 0}, int4(3000), OK));

        assertEquals("-3,000", text(R.id.txtBalance));
        assertEquals("0", text(R.id.txtTm));
        assertEquals("0", text(R.id.txtSITP));
        assertEquals("0", text(R.id.txtTransbordos));
        assertEquals(0, ((ListView) screen.findViewById(R.id.hGrid)).getAdapter().getCount());
    }

    @Test
    public void emptyOrFailingCard() {
        // The card refuses the application: nothing is read and the prompt stays.
        holdCard(new byte[]{0x6A, (byte) 0x82});
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layBalance).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layBalanceFinal).getVisibility());

        // The card does not answer at all.
        holdCard();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layBalance).getVisibility());

        // After a card was read, one whose selection answers too short a reply, or one taken
        // away mid-read (after the selection, the balance or the history), shows the error, not
        // a zero balance or the earlier card's values.
        byte[][][] failing = {{OK}, {selected(new byte[8])}, {selected(new byte[8]), reply(int4(0), OK), NOT_FOUND},
                {selected(new byte[8]), reply(int4(5000), OK), record(2, 5000, 5000, 0x14, 0x03, 0x08, 0x15)}};
        // Each case starts from a good 5,000 read, so a failure that left those values on screen
        // would be caught.
        for (byte[][] card : failing) {
            holdCard(selected(new byte[]{0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78}), reply(int4(5000), OK), NOT_FOUND);
            assertEquals("5,000", text(R.id.txtBalance));
            // The reset means the toast checked below can only come from the failing card.
            ShadowToast.reset();
            holdCard(card);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.layBalance).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.layBalanceFinal).getVisibility());
            assertEquals(screen.getString(R.string.card_reader_error), ShadowToast.getTextOfLatestToast());
        }
    }
}
