/*
 * Presents a list of maps as a single Map. Index 0 is the current map, which takes every write,
 * and maps added later with addToMapList act only as read fallbacks. Lookups search the list in
 * order, so the first map holding a key wins, while put, remove, putAll and clear change only the
 * current map. keySet, values and entrySet build new collections on each call rather than live
 * views.
 */
package net.zenviren.common.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 组合Map的封装类，实现Map接口
 */
public class CombinedMap implements Map {

    private Map currentMap=null;

    private List<Map> mapList=new ArrayList<>();

    public CombinedMap() {
        currentMap = new HashMap();
        mapList.add(0,currentMap);
    }

    /**
     * The given map is used directly, so writes through this object reach it.
     */
    public CombinedMap(Map m){
        if(m==null){
            currentMap = new HashMap();
        }else{
            currentMap=m;
        }
        mapList.add(0,currentMap);
    }

    /**
     * Null maps are ignored; the order of addition sets lookup priority.
     */
    public void addToMapList(Map map){
        if(map!=null) {
            mapList.add(map);
        }
    }

    public int mapListSize(){
        return mapList.size();
    }

    public boolean containsOtherMap(){
        return mapList.size()>1;
    }

    public Map getMapByIndex(int index){
        if(mapList.size()>index){
            return mapList.get(index);
        }
        return null;
    }

    /**
     * Removes every fallback map and leaves the current map as the only entry.
     */
    public void clearMapList(){
        mapList.clear();
        mapList.add(currentMap);
    }

    @Override
    public int size() {
        // Sums sizes without merging duplicates: a key held by two maps counts twice, so size can
        // exceed keySet().size().
        int cnt=0;
        for(Map map:mapList){
            cnt+=map.size();
        }
        return cnt;
    }

    @Override
    public boolean isEmpty() {
        return size()==0;
    }

    @Override
    public boolean containsKey(Object key) {
        for(Map map:mapList){
            if(map.containsKey(key)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        for(Map map:mapList){
            if(map.containsValue(value)){
                return true;
            }
        }
        return false;
    }

    @Override
    public Object get(Object key) {
        for(Map map:mapList){
            // Uses containsKey rather than a null check, so a key mapped to null in an earlier map
            // still hides the later maps.
            if(map.containsKey(key)){
                return map.get(key);
            }
        }
        return null;
    }

    @Override
    public Object put(Object key, Object value) {
        return currentMap.put(key,value);
    }

    @Override
    public Object remove(Object key) {
        // A key held only by a fallback map is not removed, so get can still return it afterwards.
        return currentMap.remove(key);
    }

    @Override
    public void putAll(Map m) {
        currentMap.putAll(m);
    }

    @Override
    public void clear() {
        currentMap.clear();
    }

    @Override
    public Set keySet() {
        // LinkedHashSet keeps the first-seen order and merges keys that appear in several maps.
        Set reset=new LinkedHashSet();
        for(Map map:mapList){
            reset.addAll(map.keySet());
        }
        return reset;
    }

    @Override
    public Collection values() {
        Collection relist=new ArrayList();
        for(Map map:mapList){
            relist.addAll(map.values());
        }
        return relist;
    }

    @Override
    public Set<Entry> entrySet() {
        // Entries merge only when both key and value are equal, so a key found in two maps with
        // different values appears twice.
        Set<Entry> reset=new LinkedHashSet<>();
        for(Map map:mapList){
            reset.addAll(map.entrySet());
        }
        return reset;
    }

    @Override
    public String toString() {
        return mapList.toString();
    }

}
