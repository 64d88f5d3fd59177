/*
 * Wraps a checked ScriptException in a runtime exception, so it can pass through methods without a
 * throws clause. getCause returns the cause already typed as a ScriptException.
 */
package com.welrania.via.scripting;

import javax.script.ScriptException;

public class UncheckedScriptException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UncheckedScriptException(final ScriptException e) {
        super(e);
    }

    @Override
    public ScriptException getCause() {
        return (ScriptException) super.getCause();
    }

    @Override
    public String getMessage() {
        // Returns the wrapped exception's own message, instead of the inherited default, which
        // would be the cause's toString including its class name.
        return super.getCause().getMessage();
    }
}
