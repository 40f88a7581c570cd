// Stand-in for the host's link helper.
package com.valbevan.fusionreactor.plugin.template.helper;

public class Link {
    public static String reactorCommand(String command, String args) {
        return "?command=" + command + args;
    }

    public static String reactorCommandHref(String command, String args, String text) {
        return "<a href='" + reactorCommand(command, args) + "'>" + text + "</a>";
    }

    public static String reactorTocCommand(String command, String group) {
        return reactorCommand(command, "&toc=" + group);
    }
}
