/*
 * Registers a persistence Deleter that drops the roles field from stored ResourceHandler records
 * of class version 0.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.evolve.Deleter;

import oracle.dbtools.rt.service.model.Service;

@Service(provides = Deleter.class)
public class RemoveResourceHandlerRolesField extends Deleter {

    private static final long serialVersionUID = -3649167592577322544L;

    public RemoveResourceHandlerRolesField() {
        super(ResourceHandler.class.getName(), 0, "roles");
    }

}
