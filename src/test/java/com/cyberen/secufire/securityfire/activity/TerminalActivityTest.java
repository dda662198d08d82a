/*
 * Tests the terminal screen, opened through the method channel with an organization name and a
 * terminal name. Each test waits until the loading layout is hidden. It then checks the sensor
 * grid through rows built by its adapter, the popup menu's forward and save actions, the alarm
 * broadcast, and reading back the saved terminal file.
 */
package com.cyberen.secufire.securityfire.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cyberen.secufire.securityfire.R;
import com.cyberen.secufire.securityfire.ScreenTest;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TerminalActivityTest extends ScreenTest {

    private TerminalActivity open(String terminalId) throws Exception {
        TerminalActivity screen = open("openTerminal", "baseIp", host.baseIp(), "terminalId", terminalId,
                "terminal", "1号配电箱", "organizationName", "滨江科技园");
        // R.id.layout turning GONE is taken as the end of loading, whether the load succeeded or
        // failed.
        await(() -> screen.findViewById(R.id.layout).getVisibility() == View.GONE);
        return screen;
    }

    private static View row(TerminalActivity screen, int position) {
        GridView grid = screen.findViewById(R.id.gridview);
        // Builds a fresh row view from the adapter for the given position without scrolling, so
        // rows off screen can be checked too.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void showsTheTerminalsSensorsWithTheirStatus() throws Exception {
        TerminalActivity screen = open("T01");
        assertEquals("1号配电箱", text(screen, R.id.name));
        assertEquals(7, ((GridView) screen.findViewById(R.id.gridview)).getAdapter().getCount());
        // These are the expected status word and badge for each of T01's seven sensors, in order.
        // Short and open circuits share one badge, and only row 2 shows its selection mark.
        String[] words = {"正常", "告警", "告警", "短路", "断路", "预警", "预警"};
        int[] badges = {R.drawable.terzhengchang, R.drawable.tergaojing, R.drawable.tergaojing, R.drawable.terguzhang,
                R.drawable.terguzhang, R.drawable.teryujin, R.drawable.teryujin};
        for (int i = 0; i < words.length; i++) {
            View row = row(screen, i);
            assertEquals(words[i], status(row));
            assertEquals(badges[i], shadowOf(row.findViewById(R.id.status).getBackground()).getCreatedFromResId());
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, row.findViewById(R.id.select).getVisibility());
        }
        // Row 2's reading is shown with one decimal and the ℃ unit.
        assertEquals("78.0℃", ((TextView) row(screen, 2).findViewById(R.id.actualData)).getText().toString());
    }

    @Test
    public void networkFailureSaysSo() throws Exception {
        // Stopping the server before opening makes the load fail, which must end in the network
        // error toast.
        host.server.stop();
        open("T01");
        assertEquals("网络错误", awaitToast());
    }

    @Test
    public void reportIsForwardedAsAnSmsDraftAndSavingFails() throws Exception {
        // T08 has one sensor. Its report reads 0A with a short circuit, and the pattern accepts
        // any timestamp shaped like yyyy-MM-dd followed by a time.
        TerminalActivity screen = open("T08");
        screen.findViewById(R.id.more).performClick();
        lastWindow().findViewById(R.id.zhuanfa).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        // Forwarding opens an SMS draft with an empty recipient and the report as sms_body,
        // instead of sending anything.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.matches("单位名称:滨江科技园，终端:1号配电箱, 设备运行报告\\(\\d{4}-\\d\\d-\\d\\d [\\d:]+\\):电流 0A\\(短路\\)；"));

        screen.findViewById(R.id.more).performClick();
        // In the test environment the save is expected to fail and show its failure toast.
        lastWindow().findViewById(R.id.baocun).performClick();
        assertEquals("保存失败", awaitToast());
    }

    @Test
    public void alarmBroadcastMarksThatSensor() throws Exception {
        TerminalActivity screen = open("T01");
        // Position 7 is past the seven rows, and the test only goes on if it is ignored without a
        // crash. Position 0 then turns the first sensor to alarm and shows its mark.
        screen.sendBroadcast(new Intent("com.ifc.terminactivity.action").putExtra("position", 7));
        screen.sendBroadcast(new Intent("com.ifc.terminactivity.action").putExtra("position", 0));
        await(() -> "告警".equals(status(row(screen, 0))));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.select).getVisibility());
    }

    /**
     * Writes the object with standard Java serialization to the path the screen reads, creating
     * the folder first.
     */
    private static void save(Object list) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "ifc/terminal/terminal.txt");
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(list);
        }
    }

    @Test
    public void savedTerminalsAreReadBackAndForeignClassesRefused() throws Exception {
        TerminalActivity screen = open("T01");
        save(new ArrayList<>(Arrays.asList(new TerminalBean("T02", "2号配电箱"))));
        List<TerminalBean> saved = screen.getTer();
        assertEquals("2号配电箱", saved.get(0).getTerminal());

        // A saved list holding any class other than TerminalBean must yield an empty list rather
        // than that object.
        save(new ArrayList<>(Arrays.asList(new File("x"))));
        assertTrue(screen.getTer().isEmpty());
    }
}
