package com.garnolor.rdm.manager.data.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *  Manages links of module. Works as registry of links and gives aid methods for listing of outcoming links from entity or one concrete link in link collection.
 */
public class RdmSoftLinksManager {

    private Map<String, RdmSoftLink> links = new HashMap<>();
    private Map<String, Set<String>> bySource = new HashMap<>();
    private Map<String, Set<String>> byTarget = new HashMap<>();

    /**
     * Registers link with links manager to enable searching by selector queries
     *
     * @param link registered link
     * @param <T>  type of link
     */
    public <T extends RdmSoftLink> void registerLink(T link) {
        String id = link.getLinkId();
        // A second link with the same id replaces the earlier one in the id map.
        links.put(id, link);

        // The endpoint maps store link ids rather than links, so lookups always resolve through
        // the id map.
        putToEndpointMap(bySource, link.getSourceEntity(), link.getLinkId());
        putToEndpointMap(byTarget, link.getTargetEntity(), link.getLinkId());
    }

    /**
     * Creates the id set for a key on first use. Duplicate ids for the same key collapse in the
     * set.
     */
    private void putToEndpointMap(Map<String, Set<String>> map, String key, String linkId) {
        Set<String> set = map.get(key);
        if (set == null) {
            set = new HashSet<>();
            map.put(key, set);
        }
        set.add(linkId);
    }

    /**
     * Enable to find concrete link starting on given entity. Entity names are same as belongs to table.
     *
     * @param sourceEntity name of source entity
     * @param <T>          link type to search for
     * @return collection of links outgoing from entity
     */
    public <T extends RdmSoftLink> Collection<T> getLinksFrom(String sourceEntity) {
        return getLinksFrom(sourceEntity, null);
    }

    /**
     * Gets links of concrete type from source entity
     *
     * @param sourceEntity searched source entity
     * @param linkType     expected type of link (null will return all type of links)
     * @param <T>          all
     * @return collection of found links
     */
    public <T extends RdmSoftLink> Collection<T> getLinksFrom(String sourceEntity, Class<T> linkType) {
        // An unknown source gives an empty list, never null. Order follows the HashSet and is
        // unspecified.
        Collection<T> out = new ArrayList<>();
        Set<String> linkIds = bySource.get(sourceEntity);
        if (linkIds != null) {
            for (String linkId : linkIds) {
                RdmSoftLink link = links.get(linkId);
                // A null linkType accepts every link. Otherwise subclasses of linkType match as
                // well. The cast is unchecked, so T must agree with linkType.
                if (linkType == null || linkType.isAssignableFrom(link.getClass())) {
                    out.add((T) link);
                }
            }
        }
        return out;
    }

    /**
     * Get link of concrete type and id
     *
     * @param linkId identifying id of link
     * @param <T>    link class to search for
     * @return link of type T or null
     */
    public <T extends RdmSoftLink> T getLink(String linkId, Class<T> linkType) {
        RdmSoftLink link = links.get(linkId);
        // Returns null for an unknown id or a link of another type. linkType must not be null
        // whenever the id is registered.
        if (link != null && linkType.isAssignableFrom(link.getClass())) {
            return (T) link;
        }
        return null;
    }

}
