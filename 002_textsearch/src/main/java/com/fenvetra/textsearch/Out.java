package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.StdLink;

import java.io.IOException;
import java.io.Writer;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class Out {

  /**
   * Print a string to Mathematica.
   *
   * @param text the text to print.
   */
  public static void print(String text) {
    KernelLink link = StdLink.getLink();
    // Without a kernel link, output goes to standard output.
    if (link != null) {
      link.print(text);
    }
    else {
      System.out.println(text);
    }
  }
  
  public static void print(int value) {
    print(Integer.toString(value));
  }
  public static void print(long value) {
    print(Long.toString(value));
  }

  public static void print(Object text) {
    print(String.valueOf(text));
  }

  /**
   * Print an expression to mathematica.
   * The expression it indented using TextSearch`PackageScope`indent2.
   *
   * @param expression the expression to print.
   */
  public static void printIndentedExpr(String expression) {
    KernelLink link = StdLink.getLink();
    if (link != null) {
      try {
        // The expression is spliced in as text. discardAnswer consumes the result so the next call
        // on the link starts in sync.
        link.evaluate("Print[TextSearch`PackageScope`indent2[" + expression + "]]");
        link.discardAnswer();
      }
      catch (MathLinkException e) {
        // If evaluation fails, the unindented expression is printed instead.
        link.print("Unexpected problem printing indented code: " + e.toString());
        link.print(expression);
      }
    }
    else {
      System.out.println(expression.toString());
    }
  }
  public static void printIndentedExpr(Expr expression) {
    printIndentedExpr(expression.toString());
  }
  
  /**
   * Serialize one of the document's fields to an output representation that can be parsed within Mathematica.
   * If there is a single value stored with that name in the document, it will be serialized into a String.
   * If there are multiple values, they will be returned as a List.  If no value was stored, "Null" will be written.
   *
   * @param doc
   * @param fieldName
   * @param out
   * @throws IOException
   */
  public static void wlSerializeString(Document doc, String fieldName, Writer out) throws IOException {
    IndexableField[] fields = doc.getFields(fieldName);
    switch (fields.length) {
    case 0:
      out.write("Null");
      break;
    case 1:
      Util.serializeStringTo(fields[0].stringValue(), out);
      break;
    default:
      out.write('{');
      for (int i = 0; i < fields.length; ++i) {
        if (i > 0) {
          out.write(',');
        }
        String value = fields[i].stringValue();
        // Only in lists is the "<<NULL>>" marker written as Null. A single value is serialized as
        // stored.
        if ("<<NULL>>".equals(value)) {
          out.write("Null");
        }
        else {
          Util.serializeStringTo(value, out);
        }          
      }
      out.write('}');
      break;
    }
  }

  /**
   * Serialize one of the document's numeric fields to an output representation that can be parsed within Mathematica.
   * If there is a single value stored with that name in the document, it will be serialized; it's type of integer, long, or double will be preserved.
   * If there are multiple values, they will be returned as a List.  If no value was stored, "Null" will be written.
   *
   * @param doc
   * @param fieldName
   * @param out
   * @throws IOException
   */
  public static void wlSerializeNumeric(Document doc, String fieldName, Writer out) throws IOException {
    IndexableField[] fields = doc.getFields(fieldName);
    switch (fields.length) {
    case 0:
      out.write("Null");
      break;
    case 1:
      out.write(fields[0].numericValue().toString());
      break;
    default:
      out.write('{');
      for (int i = 0; i < fields.length; ++i) {
        if (i > 0) {
          out.write(',');
        }
        Number value = fields[i].numericValue();
        // Only in lists, a value whose long equals Long.MAX_VALUE or whose double equals
        // Double.MAX_VALUE is written as Null. A single value is written unchanged.
        out.write(value.longValue() == Long.MAX_VALUE
           || value.doubleValue() == Double.MAX_VALUE 
           ? "Null" 
           : value.toString());
      }
      out.write('}');
      break;
    }
  }

  /**
   * Serialize one of the document's fields to an output representation that can be parsed within Mathematica.
   * If there is a single value stored with that name in the document, it will be serialized into a String.
   * If there are multiple values, they will be concatenated into a single String.  If no value was stored, "Null" will be written.
   *
   * @param doc
   * @param fieldName
   * @param out
   * @throws IOException
   */
  public static void wlSerializeBoolean(Document doc, String fieldName, Writer out) throws IOException {
    IndexableField[] fields = doc.getFields(fieldName);
    switch (fields.length) {
    case 0:
      out.write("Null");
      break;
    case 1:
      // The value is written between quotes without escaping.
      out.write('\"');
      out.write(fields[0].stringValue());
      out.write('\"');
      break;
    default:
      // Multiple values are joined with no separator. For example, "true" and "false" become
      // "truefalse".
      out.write('\"');
      for (IndexableField field : fields) {
        out.write(field.stringValue());
      }
      out.write('\"');
      break;
    }
  }

}
