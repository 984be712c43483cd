/*
 * Stand-in for the APICloud engine's JS console message (com.uzmap.pkg.uzcore.console.JsConsoleMessage),
 * which no registry serves: one console line with its android.util.Log level, source and line.
 */
package com.uzmap.pkg.uzcore.console;

public class JsConsoleMessage {

    private final int level;
    private final String sourceId;
    private final String message;
    private final int lineNumber;

    public JsConsoleMessage(int level, String sourceId, String message, int lineNumber) {
        this.level = level;
        this.sourceId = sourceId;
        this.message = message;
        this.lineNumber = lineNumber;
    }

    public int getLevel() {
        return level;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getMessage() {
        return message;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
