/*
 * Static text and helpers for the KWL chart. It holds column prompts and one-letter headers
 * indexed by the K/W/L/E constants, plus an HTML help text that is parsed into a Spanned once,
 * when the class loads. It also gives a fixed palette of label colours read from resources, and
 * getHighlightedSpannable, which turns star-delimited segments of a string into yellow-backed
 * spans.
 */
package edu.umich.imlc.wecollabrify.wekwl;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Pair;

import edu.umich.imlc.wecollabrify.R;

import java.util.ArrayList;

public class TextResources {
    public static final String[] DESCRIPTS = { "What do you know?", "What are you wondering?",
            "What did you learn?", "What is your evidence?" };
    public static final String[] HEADERS = { "k", "w", "l", "e" };
    /**
     * These constants index both DESCRIPTS and HEADERS; for example, DESCRIPTS[L] is "What did you
     * learn?" and HEADERS[L] is "l".
     */
    public static final int K = 0;
    public static final int W = 1;
    public static final int L = 2;
    public static final int E = 3;
    
    

    private static final String source = 
                           "<b>1. Creating a KWL </b><br>"
                            + "&nbsp;<br>"
                            + "<b><i>What do you know?</i></b><br>"
                            + "Under the <b> K </b> column, write down things that you already know about the topic. <br>"
                            + "&nbsp;<br>"
                            + " <b><i>What are you wondering?</i></b><br>"
                            + "Under the <b> W </b> column, write down what questions that you have about the topic. <br>"
                            + "&nbsp;<br>"
                            + "<b><i>What did you learn?</i></b><br>"
                            + "Under the <b> L </b> column, write down new things you have learned about the topic.<br>"
                            + "&nbsp;<br>"
                            + "<b><i> What is your evidence?</i></b><br>"
                            + "Sometimes, you might need to explain <b>how</b> you learned new information. Under the <b> E </b> column, write down evidence that explains how you learned these new things.<br>"
                            + "&nbsp;<br>"
                            + "<b>2. Highlighting Text </b><br>"
                            + "&nbsp;<br>"
                            + "To highlight text, put asterisks (stars) before and after the parts you want to highlight. So, if you enter text like this: ";
    public static final String text_example =
                            "The quick *brown fox* jumped over the lazy dog.";
                            
    /**
     * Built during class initialisation: the b, i and br tags become style spans and line breaks,
     * and the &nbsp; lines give blank lines between sections.
     */
    public static final Spanned  
                text = Html.fromHtml(source);
    
    
    
    
    /**
     * Gets all of the colors
     * 
     * @param c the context  
     */
    public static ArrayList<Integer> getColors(final Context c) {
        // Returns a new list on each call, with eight colours in the fixed order red, orange,
        // yellow, green, blue, purple, pink, grey, so a list index always names the same colour.
        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(c.getResources().getColor(R.color.kwl_label_red));
        colors.add(c.getResources().getColor(R.color.kwl_label_orange));
        colors.add(c.getResources().getColor(R.color.kwl_label_yellow));
        colors.add(c.getResources().getColor(R.color.kwl_label_green));
        colors.add(c.getResources().getColor(R.color.kwl_label_blue));
        colors.add(c.getResources().getColor(R.color.kwl_label_purple));
        colors.add(c.getResources().getColor(R.color.kwl_label_pink));
        colors.add(c.getResources().getColor(R.color.kwl_label_grey));
        return colors;
    }
    
    /**
     * Removes each pair of stars and records the span between them. For example, "The quick *brown
     * fox* jumped" gives start 10; removing that star makes the closing star index 19; removing it
     * too gives "The quick brown fox jumped" with span (10,19), which covers exactly "brown fox".
     */
    public static Spannable getHighlightedSpannable(String message, Context c) {
        ArrayList<Pair<Integer,Integer>> hList = new ArrayList<Pair<Integer,Integer>>();
        int start, end;
        
        start = message.indexOf("*");
        end = message.indexOf("*");
        
        // Each pass first strips an opening star and then finds the next one, so end is already in
        // stripped coordinates and serves as the exclusive span end. A lone star is removed
        // without adding a span, and the loop then exits because end is -1. Adjacent "**" yields
        // an empty (n,n) span.
        while(start != -1 && end != -1) {
            message = message.substring(0, start) + message.substring(start+1);
            end = message.indexOf("*");
            if (end != -1) {
                message = message.substring(0, end) + message.substring(end+1);
                hList.add(new Pair<Integer,Integer>(start,end));
                start = message.indexOf("*");
            }
        }
        
        

        // Spans are applied only after every star is gone, so the recorded offsets match the final
        // string.
        Spannable item = new SpannableString(message);
        for (int i = 0; i < hList.size(); i++)
            item.setSpan(
                    new BackgroundColorSpan(c.getResources().getColor(
                            R.color.kwl_yellow)), hList.get(i).first,
                    hList.get(i).second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return item;
    }
}
