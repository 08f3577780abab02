/*
 * Stand-in for the treasury common library's BOTP link helper: stores one botp_relation record per
 * pair, with the entity names and ids as given.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcBotpHelper {

    public static void batchSaveRelation(String sourceEntity, String targetEntity, List<Pair<Long, Long>> sourceTargetIds) {
        DynamicObject[] relations = new DynamicObject[sourceTargetIds.size()];
        for (int i = 0; i < relations.length; i++) {
            relations[i] = BusinessDataServiceHelper.newDynamicObject("botp_relation");
            relations[i].set("sourceentity", sourceEntity);
            relations[i].set("sourceid", sourceTargetIds.get(i).getLeft());
            relations[i].set("targetentity", targetEntity);
            relations[i].set("targetid", sourceTargetIds.get(i).getRight());
        }
        SaveServiceHelper.save(relations);
    }
}
