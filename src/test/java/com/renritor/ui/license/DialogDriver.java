/*
 * Queues expected dialogs with on(), then run() calls the code under test while a timer on the
 * display, repeating every 50 ms, matches the oldest step against visible shell titles and runs
 * its action. Failures are gathered and the first is thrown once the code returns; static helpers
 * search a shell's widget tree for buttons and text.
 */
package com.renritor.ui.license;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Drives dialogs from a UI-thread timer: each step waits for a visible shell with its title and
 * acts on it. A missing dialog, a failed step or a dialog that no step expects disposes the open
 * shells and is reported by finish().
 */
final class DialogDriver {

    private record Step(String title, Consumer<Shell> action) {}

    private final Display display = Display.getDefault();
    private final Deque<Step> steps = new ArrayDeque<>();
    private final List<Throwable> failures = new ArrayList<>();
    private boolean finished;
    /**
     * Milliseconds spent waiting for the current step's shell; reset when one matches.
     */
    private int waited;

    DialogDriver on(String title, Consumer<Shell> action) {
        steps.add(new Step(title, action));
        return this;
    }

    /**
     * Runs the code that opens the dialogs while the steps are driven; a failed step is reported
     * before any error that it caused in the code.
     */
    <T> T run(Callable<T> code) throws Throwable {
        // timerExec must be called on the display's thread, and its runnables run only while that
        // thread dispatches events, so the code must spin an event loop, as a modal dialog does.
        display.timerExec(50, this::poll);
        try {
            return code.call();
        } finally {
            // finish runs in finally, so a step failure it throws replaces any exception from the
            // code.
            finish();
        }
    }

    private void poll() {
        if (finished) {
            return;
        }
        // Rescheduled before the checks so every return path keeps polling; only finished ends the
        // chain.
        display.timerExec(50, this::poll);
        List<Shell> open = Arrays.stream(display.getShells()).filter(Shell::isVisible).toList();
        if (steps.isEmpty()) {
            if (!open.isEmpty()) {
                fail(new AssertionError("Unexpected dialog '" + open.get(0).getText() + "': " + text(open.get(0))));
            }
            return;
        }
        Step step = steps.peek();
        // When several visible shells share the title, the last one in the array from getShells
        // wins.
        Shell shell = open.stream().filter(s -> step.title.equals(s.getText())).reduce((a, b) -> b).orElse(null);
        if (shell == null) {
            // Each miss adds 50, so the 201st miss in a row passes 10,000 and fails the step.
            if ((waited += 50) > 10_000) {
                fail(new AssertionError("No dialog '" + step.title + "'; open: " + open.stream().map(Shell::getText).toList()));
            }
            return;
        }
        waited = 0;
        // The step is removed before its action runs, so polls that fire while the action blocks,
        // for example in a dialog it opens, already look for the next step.
        steps.poll();
        try {
            step.action.accept(shell);
        } catch (Throwable e) {
            fail(e);
        }
    }

    private void fail(Throwable e) {
        failures.add(e);
        // Clearing the steps keeps finish from also reporting them, and disposing every shell lets
        // blocked dialogs return so run can end.
        steps.clear();
        for (Shell shell : display.getShells()) {
            shell.dispose();
        }
    }

    private void finish() throws Throwable {
        finished = true;
        if (!failures.isEmpty()) {
            throw failures.get(0);
        }
        if (!steps.isEmpty()) {
            throw new AssertionError("Dialog '" + steps.peek().title + "' never shown");
        }
    }

    /**
     * Depth-first, with a control listed before its children and the root itself included when it
     * matches.
     */
    static <T extends Control> List<T> find(Control root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    static Button button(Shell shell, String text) {
        // Mnemonic ampersands are removed before comparing, so "&Import" matches "Import"; null
        // when no button matches.
        return find(shell, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text)).findFirst().orElse(null);
    }

    static void press(Shell shell, String text) {
        Button button = button(shell, text);
        if (button == null) {
            throw new AssertionError("No button '" + text + "' in '" + shell.getText() + "'");
        }
        // The Selection event goes straight to the button's listeners without a click on screen.
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Every label, link, group title and text field's text, one a line.
     */
    static String text(Shell shell) {
        StringBuilder text = new StringBuilder();
        for (Control control : find(shell, Control.class)) {
            String part = control instanceof Label label ? label.getText()
                : control instanceof Link link ? link.getText()
                : control instanceof Group group ? group.getText()
                : control instanceof Text field ? field.getText() : null;
            if (part != null) {
                text.append(part).append('\n');
            }
        }
        return text.toString();
    }
}
