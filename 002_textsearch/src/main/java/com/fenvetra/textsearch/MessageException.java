/*
 * Unchecked exception naming a message by symbol and tag with string arguments; sendToMathematica
 * issues it as symbol::tag over the current kernel link, and getMessage renders the same name
 * followed by the argument list.
 */
package com.fenvetra.textsearch;

import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.StdLink;

import java.util.Arrays;

public class MessageException extends RuntimeException {
  
  private static final long serialVersionUID = 1L;

  public final String symbol;
  public final String tag;
  public final String[] args;
  
  public MessageException(Throwable cause, String symbol, String tag, String ... args) {
    super(cause);
    this.symbol = symbol;
    this.tag = tag;
    this.args = args;
  }
  
  public MessageException(String symbol, String tag, String ... args) {
    this(null, symbol, tag, args);
  }

  @Override
  public String getMessage() {
    return symbol + "::" + tag + Arrays.toString(args);
  }

  public void sendToMathematica() {
    KernelLink link = StdLink.getLink();
    if (link != null) {
      StdLink.requestTransaction();
      link.message(symbol + "::" + tag, args);
    }
    else {
      printStackTrace();
    }
  }

}
