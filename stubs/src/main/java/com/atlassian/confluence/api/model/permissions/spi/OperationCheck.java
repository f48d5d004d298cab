// Stand-in for the wiki server's operation check: whether a person may perform the operation on a target, or on
// each of a list of targets.
package com.atlassian.confluence.api.model.permissions.spi;

import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.permissions.Target;
import com.atlassian.confluence.api.model.validation.ValidationResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface OperationCheck {
    ValidationResult canPerform(Person person, Target target);

    default Map<Target, ValidationResult> canPerform(Person person, List<Target> targets) {
        Map<Target, ValidationResult> results = new LinkedHashMap<>();
        targets.forEach(target -> results.put(target, canPerform(person, target)));
        return results;
    }
}
