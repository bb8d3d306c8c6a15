// Stand-in for Realm Java's io.realm.RealmQuery: the conditions, groups and or/not of a query, with
// sort and distinct, evaluated over the rows of the class's table. A field name may be a path through
// links, lists and @LinkingObjects back-links ("attributes.valTranslated", "products.filters.key");
// such a condition holds when it holds for any object the path reaches. Conditions are joined by AND
// unless or() stands between them; AND binds closer than OR.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private static final Object AND = new Object();
    private static final Object OR = new Object();
    private static final Object NOT = new Object();
    private static final Object BEGIN_GROUP = new Object();
    private static final Object END_GROUP = new Object();

    /** One step of a field path: a link or list column, or a back-link. */
    private static final class Step {
        final String table;
        final String column;
        final boolean backlink;

        Step(String table, String column, boolean backlink) {
            this.table = table;
            this.column = column;
            this.backlink = backlink;
        }
    }

    /** A condition on the values a field path reaches from a row. */
    private static final class Condition {
        final List<Step> steps;
        final String column;
        final Predicate<Object> test;

        Condition(List<Step> steps, String column, Predicate<Object> test) {
            this.steps = steps;
            this.column = column;
            this.test = test;
        }
    }

    private final Realm realm;
    private final ModelInfo model;
    /** Conditions and the markers AND, OR, NOT, BEGIN_GROUP, END_GROUP in the order given. */
    private final List<Object> tokens = new ArrayList<>();
    /** Sorts (String[] fields with Sort[] orders) and distincts (a String field), in the order given. */
    private final List<Object[]> descriptors = new ArrayList<>();

    RealmQuery(Realm realm, ModelInfo model) {
        this.realm = realm;
        this.model = model;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, "string", v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, "bool", v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, "number", v -> value == null ? v == null : v instanceof Number && ((Number) v).doubleValue() == value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, "string", v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        Set<String> set = new HashSet<>(Arrays.asList(values));
        return add(fieldName, "string", set::contains);
    }

    public RealmQuery<E> between(String fieldName, float from, float to) {
        return add(fieldName, "number", v -> v instanceof Number && ((Number) v).floatValue() >= from && ((Number) v).floatValue() <= to);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, "string", v -> v != null && fold(v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return add(fieldName, "string", v -> v != null && fold(v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return add(fieldName, "string", v -> v != null && fold(v, casing).endsWith(fold(value, casing)));
    }

    private static String fold(Object value, Case casing) {
        // Case.INSENSITIVE folds every character by the root locale, unlike Realm, where
        // insensitive matching covers only Latin-1 characters.
        return casing == Case.INSENSITIVE ? value.toString().toLowerCase(Locale.ROOT) : value.toString();
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(BEGIN_GROUP);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(END_GROUP);
        return this;
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    public RealmQuery<E> and() {
        tokens.add(AND);
        return this;
    }

    public RealmQuery<E> not() {
        tokens.add(NOT);
        return this;
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (String fieldName : fieldNames) {
            ownColumn(fieldName);
        }
        descriptors.add(new Object[]{fieldNames, sortOrders});
        return this;
    }

    public RealmQuery<E> distinct(String fieldName) {
        ownColumn(fieldName);
        descriptors.add(new Object[]{fieldName});
        return this;
    }

    /** Sort and distinct take a value field of the queried class itself. */
    private void ownColumn(String fieldName) {
        List<Step> steps = new ArrayList<>();
        valueColumn(fieldName, steps);
        if (!steps.isEmpty()) {
            throw new IllegalArgumentException("Sorting and distinct by a field of linked objects are not supported: " + fieldName);
        }
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        // The results are a snapshot of the rows that match at this moment, unlike Realm's
        // RealmResults, which are live and follow later changes to the realm.
        RealmStore store = realm.store();
        RealmStore.Table table = store.tables.get(model.table);
        List<Long> keys = new ArrayList<>();
        if (table != null) {
            int[] position = {0};
            for (Map.Entry<Long, Map<String, Object>> row : table.rows.entrySet()) {
                position[0] = 0;
                if (tokens.isEmpty() || evaluateOr(store, row.getKey(), position, true)) {
                    keys.add(row.getKey());
                }
            }
            for (Object[] descriptor : descriptors) {
                if (descriptor.length == 2) {
                    keys.sort(comparator(table, (String[]) descriptor[0], (Sort[]) descriptor[1]));
                } else {
                    Set<Object> seen = new HashSet<>();
                    keys.removeIf(key -> !seen.add(table.rows.get(key).get((String) descriptor[0])));
                }
            }
        }
        Map<String, Object> read = new HashMap<>();
        List<E> objects = new ArrayList<>();
        for (Long key : keys) {
            objects.add((E) realm.read(store, model, key, read, true));
        }
        return new RealmResults<>(objects);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private RealmQuery<E> add(String fieldName, String kind, Predicate<Object> test) {
        List<Step> steps = new ArrayList<>();
        String column = valueColumn(fieldName, steps);
        String type = realm.store().tables.get(steps.isEmpty() ? model.table : tableAfter(steps)).columns.get(column);
        String valueType = type.startsWith("list:") ? type.substring(5) : type;
        boolean fits = kind.equals("number") ? valueType.equals("int") || valueType.equals("float") || valueType.equals("double") : valueType.equals(kind);
        if (!fits) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch - " + valueType + " expected.");
        }
        tokens.add(new Condition(steps, column, test));
        return this;
    }

    private static String tableAfter(List<Step> steps) {
        return steps.get(steps.size() - 1).table;
    }

    /**
     * Resolves the field path to its last column, a value column; steps receives the links on the
     * way. Throws as Realm does for a name the class does not have.
     */
    private String valueColumn(String fieldName, List<Step> steps) {
        RealmStore store = realm.store();
        String table = model.table;
        String[] names = fieldName.split("\\.");
        for (int i = 0; i < names.length; i++) {
            RealmStore.Table current = store.tables.get(table);
            String type = current == null ? null : current.columns.get(names[i]);
            ModelInfo model = realm.modelOfTable(table);
            ModelInfo.Backlink backlink = null;
            for (ModelInfo.Backlink each : type != null || model == null ? new ArrayList<ModelInfo.Backlink>() : model.backlinks) {
                if (each.name.equals(names[i])) backlink = each;
            }
            if (type == null && backlink == null) {
                throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' not found in class '" + table + "'.");
            }
            boolean value = type != null && !RealmStore.isLink(type);
            if (value != (i == names.length - 1)) {
                throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' must lead through links to a value field.");
            }
            if (value) {
                return names[i];
            }
            if (type != null) {
                String target = type.substring(type.indexOf(':') + 1);
                if (steps != null) steps.add(new Step(target, names[i], false));
                table = target;
                continue;
            }
            String source = ModelInfo.tableName(backlink.source);
            if (steps != null) steps.add(new Step(source, ModelInfo.sourceColumn(backlink), true));
            table = source;
        }
        throw new IllegalArgumentException("Invalid query: empty field name.");
    }

    // expression := term (OR term)*, term := factor ([AND] factor)*, factor := NOT factor | group | condition

    private boolean evaluateOr(RealmStore store, long key, int[] position, boolean top) {
        boolean result = evaluateAnd(store, key, position);
        while (position[0] < tokens.size() && tokens.get(position[0]) == OR) {
            position[0]++;
            result |= evaluateAnd(store, key, position);
        }
        if (position[0] < tokens.size() && tokens.get(position[0]) == END_GROUP && top) {
            throw new UnsupportedOperationException("Subgroups are not closed properly: endGroup() without beginGroup().");
        }
        return result;
    }

    private boolean evaluateAnd(RealmStore store, long key, int[] position) {
        boolean result = true;
        boolean any = false;
        while (position[0] < tokens.size()) {
            Object token = tokens.get(position[0]);
            if (token == AND) {
                position[0]++;
                continue;
            }
            if (token == OR || token == END_GROUP) {
                break;
            }
            result &= evaluateFactor(store, key, position);
            any = true;
        }
        if (!any) {
            throw new UnsupportedOperationException("Missing condition in the query (empty group, or or()/not() without a condition).");
        }
        return result;
    }

    private boolean evaluateFactor(RealmStore store, long key, int[] position) {
        Object token = tokens.get(position[0]++);
        if (token == NOT) {
            if (position[0] >= tokens.size()) {
                throw new UnsupportedOperationException("Missing condition after not().");
            }
            return !evaluateFactor(store, key, position);
        }
        if (token == BEGIN_GROUP) {
            boolean result = evaluateOr(store, key, position, false);
            if (position[0] >= tokens.size() || tokens.get(position[0]) != END_GROUP) {
                throw new UnsupportedOperationException("Subgroups are not closed properly: beginGroup() without endGroup().");
            }
            position[0]++;
            return result;
        }
        Condition condition = (Condition) token;
        for (Object value : values(store, key, condition)) {
            if (condition.test.test(value)) {
                return true;
            }
        }
        return false;
    }

    /** The values of the condition's column in every object its path reaches from the row. */
    private List<Object> values(RealmStore store, long key, Condition condition) {
        String table = model.table;
        List<Long> keys = new ArrayList<>();
        keys.add(key);
        for (Step step : condition.steps) {
            List<Long> next = new ArrayList<>();
            for (Long each : keys) {
                if (step.backlink) {
                    next.addAll(store.linking(step.table, step.column, each));
                } else {
                    Object link = store.tables.get(table).rows.get(each).get(step.column);
                    if (link instanceof List) {
                        for (Object element : (List<?>) link) next.add((Long) element);
                    } else if (link != null) {
                        next.add((Long) link);
                    }
                }
            }
            keys = next;
            table = step.table;
        }
        List<Object> values = new ArrayList<>();
        for (Long each : keys) {
            Object value = store.tables.get(table).rows.get(each).get(condition.column);
            if (value instanceof List) {
                values.addAll((List<?>) value);
            } else {
                values.add(value);
            }
        }
        return values;
    }

    /** Ascending puts null first, as Realm does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Long> comparator(RealmStore.Table table, String[] fieldNames, Sort[] sortOrders) {
        Comparator<Long> comparator = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            String column = fieldNames[i];
            Comparator<Long> field = Comparator.comparing(key -> (Comparable) table.rows.get(key).get(column), Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(sortOrders[i] == Sort.DESCENDING ? field.reversed() : field);
        }
        return comparator;
    }
}
