/*
 * Registers a Berkeley DB persistence Renamer mapping the stored class
 * ResourceHandler$SecurityConstraint at class version 0 to SecurityConstraint, so records written
 * under the nested name still load.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.evolve.Renamer;

import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.web.SecurityConstraint;

@Service(provides = Renamer.class)
public class MakeSecurityConstraintTopLevelClass extends Renamer {

    private static final long serialVersionUID = -3855346106718346863L;

    public MakeSecurityConstraintTopLevelClass() {
        super(
            "oracle.dbtools.rt.resource.templates.ResourceHandler$SecurityConstraint",
            0,
            SecurityConstraint.class.getName());
    }

}
