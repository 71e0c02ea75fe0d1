// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small non-modal progress window with a Cancel button. push(n) opens a sub-range of n steps
 * inside the current step, inc() advances one step, pop() closes the sub-range (finishing that
 * step of the enclosing range), so the bar moves from 0 to 100 overall.
 * May be created and driven from any thread: all Swing work runs on the event thread.
 */
public class CBpbar implements Closeable
{
    // each range: {start, width, steps, steps done}, in percent of the whole bar
    private final Deque<double[]> ranges = new ArrayDeque<>();
    private volatile boolean canceled;
    private JDialog win;
    private JLabel noteLabel;
    private JProgressBar bar;

    public CBpbar(Component parent, String title, String note)
    {
        SwingUtilities.invokeLater(() -> {
            // owned by the top window, so hiding a dialog that started the job does not hide the bar
            Window w = (parent == null || parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
            while (w != null && w.getOwner() != null) w = w.getOwner();
            win = new JDialog(w, title, Dialog.ModalityType.MODELESS);
            win.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
            noteLabel = new JLabel(note);
            bar = new JProgressBar(0, 100);
            bar.setStringPainted(true);
            JButton cancel = new JButton(CBIntText.get("Cancel"));
            cancel.addActionListener(e -> {
                canceled = true;
                noteLabel.setText(CBIntText.get("Cancelling..."));
            });
            JPanel main = new JPanel(new BorderLayout(5, 5));
            main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            main.add(noteLabel, BorderLayout.NORTH);
            main.add(bar, BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout());
            buttons.add(cancel);
            main.add(buttons, BorderLayout.SOUTH);
            win.setContentPane(main);
            win.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            win.setSize(360, 140);
            win.setLocationRelativeTo(parent);
            win.setVisible(true);
        });
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    public synchronized void push(int steps)
    {
        double start = 0, width = 100;
        double[] top = ranges.peek();
        if (top != null)
        {
            width = top[1] / top[2];
            start = top[0] + width * top[3];
        }
        ranges.push(new double[]{start, width, Math.max(steps, 1), 0});
    }

    public synchronized void inc()
    {
        double[] top = ranges.peek();
        if (top == null) return;
        if (top[3] < top[2]) top[3]++;
        show(top[0] + top[1] * top[3] / top[2]);
    }

    public synchronized void pop()
    {
        double[] top = ranges.poll();
        if (top != null) show(top[0] + top[1]);
        inc();
    }

    public synchronized void reset(String note)
    {
        ranges.clear();
        show(0);
        SwingUtilities.invokeLater(() -> noteLabel.setText(note));
    }

    public void close()
    {
        SwingUtilities.invokeLater(() -> win.dispose());
    }

    private void show(double percent)
    {
        int value = (int) Math.round(percent);
        SwingUtilities.invokeLater(() -> bar.setValue(value));
    }
}
