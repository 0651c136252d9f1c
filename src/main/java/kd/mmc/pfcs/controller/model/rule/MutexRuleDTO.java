/*
 * Holds the material list of one mutex rule; the list is stored and returned by reference, so
 * callers share it.
 */
package kd.mmc.pfcs.controller.model.rule;

import java.util.List;

/**
 * <p>
 * mutex rule DTO
 * </p>
 *
 *
 */
public class MutexRuleDTO {

    private List<String> mutexMats;


    public MutexRuleDTO(List<String> mutexMats) {
        this.mutexMats = mutexMats;
    }

    public List<String> getMutexMats() {
        return mutexMats;
    }

    public void setMutexMats(List<String> mutexMats) {
        this.mutexMats = mutexMats;
    }
}
