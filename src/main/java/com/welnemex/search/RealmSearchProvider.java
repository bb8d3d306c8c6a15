/*
 * Runs product searches against a per-product Realm database: text search with attribute filters
 * and sorting, color search by Lab distance, and collection of filter keys and values. A color
 * search calls searchBatches once per pass. Each pass builds a record query from the search's
 * filters plus a ±30 Lab box, illuminant, observer and batch or priority-table constraints. It
 * then scores every hit in parallel through scoreProduct into a map keyed by owning product UUID,
 * holding one candidate per product. Later passes exclude products already found, and results are
 * sorted by distance and paged with skip and limit.
 */
package com.welnemex.search;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.welnemex.RealmManager;
import com.welnemex.color.BatchColor;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.SearchResult;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

 class RealmSearchProvider implements SearchProvider {

    /**
     * Configuration for the Realm file of one product id; each public method opens and closes its
     * own instance from it.
     */
    private final RealmConfiguration config;
    public RealmSearchProvider(long product_id) {
        config = RealmManager.getProductRealmConfig(product_id);
    }

    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean isInspiration, Collection<SearchFilter> ignored) {
        long t = System.currentTimeMillis();
        try(Realm r = Realm.getInstance(config)) {
            var filters = new HashMap<String, SearchFilter>();
            // Distinct on kvHash yields one attribute per key/value pair. The frozen results are
            // grouped by key into one SearchFilter each, and every attribute is copied through the
            // LocalProductAttribute constructor before the Realm closes.
            r.where(LocalProductAttribute.class).equalTo("isFilter", true)
                    .distinct("kvHash")
                    .findAll()
                    .freeze()
                    .forEach( i -> {
                        String key = i.getKey();
                        SearchFilter f = filters.get(key);
                        if( null == f) {
                            f = new SearchFilter(key);
                            filters.put(key, f);
                        }
                        f.add(new LocalProductAttribute(i));
                    });
            return filters.values();
        } catch (Exception e) {
            // Errors are logged and rethrown; the finally block logs the elapsed time either way.
            Log.e("Variable-SDK", "fetchAllFilters error", e);
            throw e;
        } finally {
            Log.d("Variable-SDK", "fetchAllFilters isInspiration: " + isInspiration +
                    " took: " + (System.currentTimeMillis() - t) + " ms");
        }

    }

    @Override
    public Map<String, Collection<String>> fetchFilters(boolean isInspiration, Collection<SearchFilter> filters) {
        // Both branches reach collectFilterValues and differ only in the isInspiration flag.
        if(isInspiration)
            return fetchInspirationFilters(filters);

        return fetchProductFilters(filters);
    }


    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> selectedFilters) {
        return this.collectFilterValues(true, selectedFilters);
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> selectedFilters) {
        return this.collectFilterValues(false, selectedFilters);
    }

    @Override
    public List<SearchResult> searchColor(final ProductSearch q, final Context context) {
        try (Realm r = Realm.getInstance(config)) {
            long time_start = System.currentTimeMillis();

            // Color search cannot run without a color term; a null term fails here with this
            // message.
            final ColorSearchTerm color_query = Objects.requireNonNull(
                    q.getColorSearchTerm(),
                    "expected a color search term for local product search"
            );
            // Batch colors converted to the search's target illuminant and observer form the
            // primary pass; null is treated as no batches.
            List<BatchedLabColor> batches = color_query.getBatchedLabColors(
                q.getTargetIlluminant(), q.getTargetObserver()
            );
            if (batches == null) {
                batches = new ArrayList<>();
            }
            
            long primaryStart = System.currentTimeMillis();
            // The first pass has no exclusion set, so every product with a record in range can be
            // scored.
            Pair<Set<String>, Map<String, MatchCandidate>> primaryResults =
                searchBatches(r, q, batches, context, null);
            
            // foundUuids holds every product that had a record inside a queried Lab box, including
            // ones scoreProduct rejected, so the fallback passes do not retry those products.
            Set<String> foundUuids = primaryResults.first;
            Map<String, MatchCandidate> results = primaryResults.second;
            
            long primaryTime = System.currentTimeMillis() - primaryStart;
            Log.d("Variable-SDK", "[search] Primary search found " + results.size() + " matches using " + foundUuids.size() + " products (" + primaryTime + " ms)");

            // Fallbacks run only when an adjusted color exists and no specific target batch was
            // requested.
            if (q.hasAdjustedLabColor() && q.getTargetBatch() == null) {
                // These are products with any record within ±30 of the adjusted color on d50L,
                // d50A and d50B, under the search's filters but with any illuminant, observer or
                // batch. Those missing from the primary pass are the gaps to fill.
                Set<String> allMatchingUuids = findProductUuids(r, q, color_query.getAdjustedLabColor());
                Set<String> missingUuids = new HashSet<>(allMatchingUuids);
                missingUuids.removeAll(foundUuids);
                // The D50/2° pass is skipped only when the target already is D50 with the two
                // degree observer.
                if (!missingUuids.isEmpty() && (q.getTargetIlluminant() != Illuminants.D50 || q.getTargetObserver() != Observer.TWO_DEGREE)) {
                    List<BatchedLabColor> d50Batches = color_query.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE);
                    if (d50Batches != null && !d50Batches.isEmpty()) {
                        long d50Start = System.currentTimeMillis();
                        // Products already found are excluded, so this pass only adds new products
                        // and never replaces primary candidates.
                        Pair<Set<String>, Map<String, MatchCandidate>> d50Results = 
                            searchBatches(r, q, d50Batches, context, Collections.unmodifiableSet(foundUuids));
                        
                        results.putAll(d50Results.second);
                        long d50Time = System.currentTimeMillis() - d50Start;
                        Log.d("Variable-SDK", "[search] D50/2° fallback filled " + d50Results.second.size() + " gaps from " + missingUuids.size() + " missing products (" + d50Time + " ms)");
                        // Adding these products before the adjusted pass keeps that pass from
                        // touching them.
                        foundUuids.addAll(d50Results.first);
                    }
                } else {
                    Log.d("Variable-SDK", "[search] No D50/2° fallback needed - all " + allMatchingUuids.size() + " products matched with primary batches");
                }

                Set<String> stillMissingUuids = new HashSet<>(allMatchingUuids);
                stillMissingUuids.removeAll(foundUuids);
                if (!stillMissingUuids.isEmpty()) {
                    long adjustedStart = System.currentTimeMillis();
                    var adjustedBatches = new ArrayList<BatchedLabColor>();
                    // A single batch labelled "adjusted", built from the adjusted color, is
                    // searched for the products that no earlier pass reached.
                    adjustedBatches.add(new BatchColor("adjusted", "adjusted", color_query.getAdjustedLabColor()));
                    Pair<Set<String>, Map<String, MatchCandidate>> fallbackResults =
                        searchBatches(
                            r,
                            q,
                            adjustedBatches,
                            context,
                            Collections.unmodifiableSet(foundUuids)
                        );
                    results.putAll(fallbackResults.second);
                    long adjustedTime = System.currentTimeMillis() - adjustedStart;
                    Log.d("Variable-SDK", "[search] Adjusted batch filled " + fallbackResults.second.size() + " remaining gaps (" + adjustedTime + " ms)");
                }
            }
            
            // A skip equal to the result count passes this check, but the paging stream below then
            // yields nothing.
            if (results.isEmpty() || q.getSkip() > results.size()) {
                return new ArrayList<>();
            }
            
            long sortStart = System.currentTimeMillis();
            // Orders product UUIDs by ascending distance. Returning 1 for equal distances keeps
            // ties as separate elements, because a TreeSet drops elements its comparator calls
            // equal. For example, two products both at 1.5 both stay in the set. Priority plays no
            // part in this order.
            var sortedIds = new TreeSet<String>((s1, s2) -> {
                var o1 = results.get(s1);
                var o2 = results.get(s2);
                var comp = Double.compare(Objects.requireNonNull(o1).compare, Objects.requireNonNull(o2).compare);
                if (comp == 0)
                    return 1;
                else return comp;
            });
            sortedIds.addAll(results.keySet());
            
            long sortTime = System.currentTimeMillis() - sortStart;
            Log.d("Variable-SDK", "[search] Sort took " + sortTime + " ms");
            
            var selected_paint_list = new ArrayList<SearchResult>(q.getLimit());
            // Paging works over the sorted ids: skip 20 with limit 10 takes positions 20 to 29.
            sortedIds.stream()
                    .skip(q.getSkip())
                    .limit(q.getLimit())
                    .forEach(search_result_id -> {
                        final OfflineProduct product = r.where(OfflineProduct.class)
                                .equalTo("uuid", search_result_id).findFirst();
                        // A UUID with no OfflineProduct row is dropped, so a page may hold fewer
                        // than limit results.
                        if(null != product) {
                            MatchCandidate candidate = results.get(search_result_id);
                            if (null != candidate) {
                                // Product and record are copied out of the Realm because the
                                // instance closes when this method returns.
                                selected_paint_list.add(
                                        new SearchResult(
                                                r.copyFromRealm(product),
                                                candidate.resolveSourceColor(r),
                                                candidate.getTargetColor(),
                                                candidate.compare,
                                                candidate.batchIndex,
                                                candidate.batch,
                                                candidate.key,
                                                candidate.toPriorityEntry()
                                        )
                                );
                            }
                        }
                    });
                    
            long totalTime = System.currentTimeMillis() - time_start;
            Log.d("Variable-SDK", "[search] Total search took " + totalTime + " ms, returned " + selected_paint_list.size() + " results");
            return selected_paint_list;
        }
    }

    @Override
    public List<SearchResult> searchText(ProductSearch q) {
        try(Realm r = Realm.getInstance(config)) {

            RealmQuery<OfflineProduct> query = r.where(OfflineProduct.class);

            final String search_term = q.getSearchTerm();
            if(!TextUtils.isEmpty(search_term)) {
                // Asterisks are removed, and the term is then matched case-insensitively within
                // translated attribute values.
                final String plain_term = search_term.replace("*", "");

                query
                        .beginGroup()
                        .endsWith("attributes.valTranslated", plain_term, Case.INSENSITIVE).or()
                        .contains("attributes.valTranslated", plain_term, Case.INSENSITIVE).or()
                        .beginsWith("attributes.valTranslated", plain_term, Case.INSENSITIVE)
                        .endGroup();
            }

            List<SearchFilter> filters = q.getSearchFilters();
            if(!filters.isEmpty()) {
                // group all filters
                query.beginGroup();
                // Each filter adds a group requiring a filter attribute with that key and one of
                // its values. The groups are joined implicitly with and, so a product must satisfy
                // every filter.
                for(SearchFilter f : filters) {
                    query.beginGroup();
                    query.equalTo("filters.key", f.getKey());
                    query.in("filters.val", f.toValuesArray());
                    query.endGroup();
                }

                query.endGroup();
            }

            // A null flag searches products and inspirations alike.
            if(q.isInspirationSearch() != null) {
                query.beginGroup();
                query.equalTo("isInspiration",  q.isInspirationSearch());
                query.endGroup();
            }

            // add sort parameters
            Map<String, Boolean> sort_criteria = q.getSorts();
            if(sort_criteria.size()>0) {
                var sort_names = new String[sort_criteria.size()];
                var sort_directions = new Sort[sort_criteria.size()];
                int x=0;
                for(var e : sort_criteria.entrySet()) {
                    // Sort fields are the lowercased keys, with "vendor order" mapped to the
                    // vendorOrder field; for example "Vendor Order" becomes vendorOrder. The map's
                    // iteration order sets sort precedence.
                    sort_names[x] = e.getKey().toLowerCase().replace("vendor order", "vendorOrder");
                    sort_directions[x] = e.getValue() ? Sort.ASCENDING : Sort.DESCENDING;
                    x++;
                }
                query.sort(sort_names, sort_directions);
            }

            long s = System.currentTimeMillis();
            RealmResults<OfflineProduct> sort_results = query.findAll();
            Log.d("Variable-SDK", "executed query " + (System.currentTimeMillis() - s) + " ms");
            if(q.getSkip() > sort_results.size()) {
                return new ArrayList<>();
            }

            // Indices are inclusive. With skip 10, limit 5 and 12 results, first is 10 and last is
            // min(11, 14) = 11, so two products are returned. A skip equal to the result count
            // puts first above last and gives an empty list.
            int first_index = q.getSkip();
            int last_index =q.getSkip() +q.getLimit();
            last_index-=1;
            int result_size=sort_results.size()-1;

            long s1 = System.currentTimeMillis();
            var out_list = new LinkedList<SearchResult>();
            first_index=Math.max(0, first_index);
            last_index=Math.min(result_size,last_index);
            for(int index =first_index;index<=last_index && index<=result_size;index++, last_index=Math.min(result_size,last_index)) {
                out_list.addLast(new SearchResult(r.copyFromRealm(sort_results.get(index)), 0));
            }
            Log.d("Variable-SDK", "limit_and_skip took: " + (System.currentTimeMillis() - s1) + " ms");
            return out_list;
        } //main try
    }

    // collects the filter values of all products of the kind (products or inspirations) matching
    // the given filters
    private Map collectFilterValues(boolean isInspiration, Collection<SearchFilter> filters) {
        // Map Attribute-Key to Set of Attribute-Values
        var result = new ConcurrentSkipListMap<String, Collection<String>>();

         // Maps each attribute key to the translated values found among matching products, with
         // keys sorted by the skip-list map. Each selected filter adds an in-condition on
         // filters.kvHash, and consecutive conditions are and-ed, so a product must carry at least
         // one hash of every selected filter. A null collection applies no filter condition.
         try(Realm r = Realm.getInstance(config) ) {
            var query = r.where(OfflineProduct.class).equalTo("isInspiration", isInspiration);

            // if we have pre-selected filters, then apply
            if(filters != null) {
                for (var filter : filters) {
                    query.in("filters.kvHash", filter.toHashArray());
                }
            }

            var t = System.currentTimeMillis();
            // Runs in parallel, which is why the result map is a concurrent skip-list map and each
            // key's set a concurrent one.
            query.findAll().freeze().parallelStream().flatMap(e -> e.getFilters().stream())
                .forEach(attr -> {
                    result.computeIfAbsent(attr.getKey(), k -> ConcurrentHashMap.newKeySet())
                            .add(attr.getTranslatedValue());
                });
            var t2 = System.currentTimeMillis();
            Log.d("Variable-SDK", "[executeFilters] " + (t2 - t) + " ms");
        } catch (Exception e) {
             // A failure is only logged; the map is returned holding whatever was collected before
             // it, possibly nothing.
             Log.e("Variable-SDK", "fetch filters error", e);
        }
        return result;
    }

    private void scoreProduct(Context context, BatchedLabColor lab_color, BatchedLabColorRecord target_batch,
                               ProductSearch query, ConcurrentHashMap<String, MatchCandidate> pre_results){
        // Distance between the record and the query batch color uses the search's delta type. A
        // distance at or above the maximum rejects the record, so with a maximum of 3.0 a distance
        // of exactly 3.0 is dropped.
        var compare = target_batch.compare(query.getColorDeltaType(), lab_color.getLabColor());
        if(compare >= query.getMaximumAcceptableDeltaE()) {
            return;
        }

        // -1 marks a candidate scored without a priority table; isBetterMatch and toPriorityEntry
        // rely on this value.
        float priority = -1.0f;
        
        var lab_color_model_id = lab_color.getModelID();
        var lab_color_batch_id = lab_color.getBatch();
        var input_model_id = target_batch.getModelID();
        var input_batch_id = target_batch.getBatch();

        // The table is looked up per query by buildMatrixKey; the key stays on the candidate only
        // when a table exists.
        String key = PriorityMatrixLoader.buildMatrixKey(query);
        var priority_matrix_config = PriorityMatrixLoader.getConfig(
                context,  key);
        
        if(null != priority_matrix_config) {
            // The query batch color's model and batch fill the first pair of arguments, and the
            // record's model and batch fill the second.
            var key_priority = priority_matrix_config.findPriority(lab_color_model_id, lab_color_batch_id,
                    input_model_id,input_batch_id);
            if(null == key_priority) {
                // priority table was found but has no entry for this pair,
                // so it is left out of the result set
                return;
            }
            priority = key_priority;
        } else {
            key = null;
        }

        // keyed by the product owning the matched record
        final float final_priority =priority;
        final String final_key = key;
        // compute runs atomically per key on a ConcurrentHashMap, so parallel scorers of the same
        // product change its candidate one at a time. The record is passed as the candidate's
        // source and the query color as its target.
        pre_results.compute(target_batch.realmGet$owningProductUUID(), (e, candidate) -> {
            if (candidate == null) {
                return new MatchCandidate(compare, target_batch.getIndex(), target_batch, lab_color, final_priority, final_key);
            }
            if (isBetterMatch(candidate, final_priority, compare)) {
                candidate.update(compare, target_batch.getIndex(), target_batch, lab_color, final_priority, final_key);
            }
            return candidate;
        });
    }

    /**
     * When the stored candidate has a priority, a new match wins only with a strictly lower
     * priority number, whatever its distance; for example priority 1 replaces 3. Otherwise the
     * stored record's batch must be "adjusted" and the new distance strictly smaller. In every
     * other case the first candidate for a product is kept.
     */
    private boolean isBetterMatch(MatchCandidate existing, float newPriority, double newCompare) {
        // Priority-based takes precedence over distance-based
        if (existing.priority != -1.0f) {
            return newPriority < existing.priority;
        }
        // Without a priority, only a closer match may replace an adjusted-batch candidate
        return (newCompare < existing.compare) && existing.batch.equals("adjusted");
    }
    
    /**
     * Holds the chosen match for one product. Source fields describe the matched database record,
     * and target fields the query batch color it was compared against, along with distance,
     * priority and table key.
     */
    private static class MatchCandidate {
        double compare;
        int batchIndex;
        String batch;
        String modelId;
        BatchedLabColor sourceColor;

        BatchedLabColor targetColor;
        String targetBatch;
        String targetModelId;
        float priority;
        String key;

        public MatchCandidate(double compare, int batchIndex,
                              BatchedLabColor source, BatchedLabColor target,
                              float priority, String key) {
            // Construction and replacement share update, so a replaced candidate never mixes
            // fields from two matches.
            update(compare, batchIndex, source, target, priority, key);
        }

        public void update(double compare, int batchIndex,
                           BatchedLabColor source, BatchedLabColor target,
                           float priority, String key) {
            this.compare = compare;
            this.batchIndex = batchIndex;
            this.batch = source.getBatch();
            this.modelId = source.getModelID();
            this.sourceColor = source;

            this.targetColor = target;
            this.targetBatch = target.getBatch();
            this.targetModelId = target.getModelID();

            this.priority = priority;
            this.key = key;
        }

        public PriorityEntry toPriorityEntry() {
            // Candidates scored without a priority table yield no entry.
            if (priority == -1.0f) {
                return null;
            }
            // The record's model and batch become the entry's model and batch, and the query
            // color's become its input model and batch. This is the same argument order
            // readPriorityEntry uses.
            return new PriorityEntry("match", modelId, batch, targetModelId, targetBatch, priority);
        }

        /**
         * A record is copied into an unmanaged object so it stays readable after searchColor
         * closes its Realm; a null realm returns the stored color as is.
         */
        public BatchedLabColor resolveSourceColor(Realm realm) {
            if (realm == null) {
                return sourceColor;
            }

            BatchedLabColor source = sourceColor;
            if (source instanceof BatchedLabColorRecord) {
                return realm.copyFromRealm((BatchedLabColorRecord) source);
            }
            return source;
        }

        public BatchedLabColor getTargetColor() {
            return targetColor;
        }
    }

    private Pair<Set<String>, Map<String, MatchCandidate>> searchBatches(
            Realm r,
            ProductSearch q,
            List<BatchedLabColor> batches,
            Context context,
            Set<String> exclusionUuids
    ) {
        // Both collections are concurrent because records are scored on a parallel stream; limit
        // times three is only the initial capacity.
        ConcurrentHashMap<String, MatchCandidate> resultMap = new ConcurrentHashMap<>(q.getLimit() * 3);
        Set<String> foundUuids = ConcurrentHashMap.newKeySet();
        
        for (BatchedLabColor lab_color : batches) {
            
            // Null entries mean no priority configuration, so the record batch must equal the
            // color's batch. An empty list means the table allows nothing for this color, and the
            // batch is skipped with no query.
            var search_entries = PriorityMatrixLoader.findPriorityEntries(context, q, lab_color);
            if(null != search_entries && search_entries.isEmpty()) {
                continue;
            }
            
            RealmQuery<BatchedLabColorRecord> record_query = buildColorQuery(r,q);
            
            final Illuminants illuminant = lab_color.getIlluminant();
            final Observer observer = lab_color.getObserverAngle();
            addColorConstraints(record_query, lab_color, illuminant, observer, search_entries != null ? search_entries : Collections.emptyList());

            if (exclusionUuids != null && !exclusionUuids.isEmpty()) {
                String[] exclusionArray = exclusionUuids.toArray(new String[0]);
                // Records of products already found are left out of this pass.
                record_query.not().in("owningProductUUID", exclusionArray);
            }

            // Frozen results can be read from the parallel stream's worker threads.
            record_query.findAll().freeze().parallelStream().forEach(target_batch -> {
                // Every record in range marks its product found, even if scoreProduct then rejects
                // it.
                foundUuids.add(target_batch.realmGet$owningProductUUID());
                scoreProduct(context, lab_color, target_batch, q, resultMap);
            });
        }

        return new Pair<>(foundUuids, resultMap);
    }

    private Set<String> findProductUuids(Realm r, ProductSearch q, LabColor labColor) {
        Set<String> uuids = new HashSet<>();

        RealmQuery<BatchedLabColorRecord> query = buildColorQuery(r, q);

        // This is the same ±30 box as addColorConstraints, for example L 50 gives 20 to 80, but
        // with no illuminant, observer or batch condition; distinct keeps one record per product.
        query.between("d50L", ((float)labColor.getL() - 30), ((float)labColor.getL() + 30))
                .between("d50A", ((float)labColor.getA() - 30), ((float)labColor.getA() + 30))
                .between("d50B", ((float)labColor.getB() - 30), ((float)labColor.getB() + 30))
                .distinct("owningProductUUID")
                .findAll()
                .forEach(result -> uuids.add(result.realmGet$owningProductUUID()));

        return uuids;
    }

    private static RealmQuery<BatchedLabColorRecord> buildColorQuery(Realm r, ProductSearch q) {
        RealmQuery<BatchedLabColorRecord> query = r.where(BatchedLabColorRecord.class);
        // Filters constrain records through their linked products. Each filter needs a key match
        // and one of its values, and all filters must hold.
        if(!q.getSearchFilters().isEmpty()) {
            query.and().beginGroup();

            for(SearchFilter f : q.getSearchFilters()) {
                query.beginGroup();
                query.equalTo("products.filters.key", f.getKey());
                query.in("products.filters.val", f.toValuesArray());
                query.endGroup();
            }
            query.endGroup();
        }

        // Selects products or inspirations, or both when the flag is null.
        if(q.isInspirationSearch() != null) {
            query.beginGroup();
            query.equalTo("products.isInspiration", q.isInspirationSearch());
            query.endGroup();
        }
        
        return query;
    }

    private static RealmQuery<BatchedLabColorRecord> addColorConstraints(RealmQuery<BatchedLabColorRecord> query,
                                                                         BatchedLabColor lab_color,
                                                                         Illuminants illuminant,
                                                                         Observer observer,
                                                                         List<PriorityEntry> search_entries) {
        Log.d("Variable-SDK", "Building query with batch for modelID: " + lab_color.getModelID() + " batch: " + lab_color.getBatch() + " L: " + lab_color.getL() + " A: " + lab_color.getA() + " B: " + lab_color.getB() + " illuminant: " + illuminant.name() + " observer: " + observer.name());
        
        // All conditions sit in one group: a ±30 box around the color on d50L, d50A and d50B, for
        // example A of -10 gives -40 to 20, plus exact illuminant and observer names.
        query.beginGroup()
                .and().between("d50L", ((float)lab_color.getL() - 30), ((float)lab_color.getL() + 30))
                .and().between("d50A", ((float)lab_color.getA() - 30), ((float)lab_color.getA() + 30))
                .and().between("d50B", ((float)lab_color.getB() - 30), ((float)lab_color.getB() + 30))
                .and().equalTo("illuminant", illuminant.name())
                .and().equalTo("observer", observer.name());

        // With no entries the record batch must equal the color's batch. Otherwise any one entry
        // may match, each matching on its model and batch where set, so an entry with both null
        // matches every record in the box.
        if(search_entries.isEmpty()){
            query.equalTo("batch", lab_color.getBatch());
        } else {
            query.and()
                    .beginGroup();
            for (int i = 0; i < search_entries.size(); i++) {
                var priorityEntry = search_entries.get(i);
                if (i > 0) {
                    query.or();
                }
                query.beginGroup();

                if(priorityEntry.model != null)
                    query.equalTo("model", priorityEntry.model);
                if(priorityEntry.batch != null)
                    query.equalTo("batch", priorityEntry.batch);

                query.endGroup();
            }
            query.endGroup();
        }
            
        query.endGroup();

        return query;
    }
}
