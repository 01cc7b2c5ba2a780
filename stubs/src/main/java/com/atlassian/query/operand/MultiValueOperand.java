// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiValueOperand implements Operand {
    private final List<Operand> values;

    public MultiValueOperand(List<Operand> values) {
        this.values = Collections.unmodifiableList(new ArrayList<Operand>(values));
    }

    public List<Operand> getValues() {
        return values;
    }

    public String getDisplayString() {
        StringBuilder sb = new StringBuilder("(");
        for (Operand o : values) {
            sb.append(sb.length() > 1 ? ", " : "").append(o.getDisplayString());
        }
        return sb.append(')').toString();
    }
}
