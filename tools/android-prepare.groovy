// Run by gmavenplus-plugin (goal execute, phase generate-sources) after Maven has resolved
// the test class path. Bound by gmavenplus: project, session, log.
//
//  1. For every dependency of type aar: unpack classes.jar, res/, AndroidManifest.xml, R.txt
//     into target/aar/<group>/<artifact>-<version>/ and re-point the Maven artifact at
//     classes.jar with a handler that says "on the class path". Every later plugin in this
//     build (kotlin compile, javac, surefire) then sees classes.jar instead of the .aar.
//  2. Write a manifest for the tests: src/main/AndroidManifest.xml plus the components and
//     permissions of the libraries (e.g. ui-test-manifest's ComponentActivity).
//  3. Run aapt (v1, Debian) over app res + every AAR's res: R.java for the app package and
//     every library package (--extra-packages), and the resource apk Robolectric loads.
//  4. Write com/android/tools/test_config.properties (what AGP writes for
//     includeAndroidResources) into a generated test-resource directory.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource

final String ANDROID_NS = 'http://schemas.android.com/apk/res/android'
def props = project.properties
File basedir = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
File genR = new File(target, 'generated-sources/r')
File androidOut = new File(target, 'android')
File testCfgRoot = new File(target, 'generated-test-resources/android')
File appManifest = new File(basedir, props.getProperty('android.manifest', 'src/main/AndroidManifest.xml'))
File appRes = new File(basedir, props.getProperty('android.res', 'src/main/res'))
File appAssets = new File(basedir, props.getProperty('android.assets', 'src/main/assets'))
String aapt = props.getProperty('aapt.executable', 'aapt')
// Framework resources to link against. Debian's framework-res.apk is API 29 and lacks
// android:lStar (API 31) that androidx.core >= 1.7 uses, so by default we take the
// resources.arsc inside a Robolectric android-all jar (aapt v1 reads 12 and 14, not 15).
String frameworkRes = props.getProperty('android.framework.res')
if (!frameworkRes) {
    def repoSystem = session.container.lookup(org.eclipse.aether.RepositorySystem)
    def req = new org.eclipse.aether.resolution.ArtifactRequest(
            new org.eclipse.aether.artifact.DefaultArtifact(props.getProperty('android.framework.artifact')),
            project.remoteProjectRepositories, null)
    frameworkRes = repoSystem.resolveArtifact(session.repositorySession, req).artifact.file.path
}
long t0 = System.currentTimeMillis()

// ---------------------------------------------------------------- 1. AARs
def onClasspath = new DefaultArtifactHandler('aar')
onClasspath.addedToClasspath = true
onClasspath.includesDependencies = false
onClasspath.language = 'java'
onClasspath.extension = 'aar'

def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def libRes = []          // res dirs, in dependency order
def libPackages = new LinkedHashSet<String>()
def libManifests = [:]   // package -> manifest file
int aarCount = 0
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    aarCount++
    File aarFile = a.file
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.isFile() || stamp.text != aarFile.absolutePath + '@' + aarFile.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(aarFile).withCloseable { z ->
            z.entries().each { e ->
                String n = e.name
                if (e.isDirectory() || n.contains('..')) return
                if (n == 'classes.jar' || n == 'AndroidManifest.xml' || n == 'R.txt' || n.startsWith('res/')
                        || n.startsWith('libs/') || n.startsWith('assets/')) {
                    File out = new File(dir, n); out.parentFile.mkdirs()
                    z.getInputStream(e).withCloseable { ins -> out.withOutputStream { os -> os << ins } }
                }
            }
        }
        File cj = new File(dir, 'classes.jar')
        if (!cj.exists()) {   // resource-only AAR: give Maven an empty jar
            new ZipOutputStream(new FileOutputStream(cj)).close()
        }
        File libs = new File(dir, 'libs')
        if (libs.isDirectory() && libs.listFiles().any { it.name.endsWith('.jar') }) {
            // e.g. emoji2's libs/repackaged.jar: merge into classes.jar (one file per artifact)
            File mergedJar = new File(dir, 'classes-merged.jar')
            def seen = [] as Set
            new ZipOutputStream(new FileOutputStream(mergedJar)).withCloseable { zos ->
                ([cj] + libs.listFiles().findAll { it.name.endsWith('.jar') }.sort()).each { File j ->
                    new ZipFile(j).withCloseable { z ->
                        z.entries().each { e ->
                            if (e.isDirectory() || e.name == 'META-INF/MANIFEST.MF' || !seen.add(e.name)) return
                            zos.putNextEntry(new ZipEntry(e.name))
                            z.getInputStream(e).withCloseable { ins -> zos << ins }
                            zos.closeEntry()
                        }
                    }
                }
            }
            cj.delete(); mergedJar.renameTo(cj)
            log.info("${a}: merged libs/${libs.list() as List} into classes.jar")
        }
        // aapt v1 does not know AAPT2's <id name="x"/> short form in values files
        File resDir = new File(dir, 'res')
        if (resDir.isDirectory()) resDir.eachDirMatch(~/values.*/) { vd ->
            vd.eachFileMatch(~/.*\.xml/) { f ->
                String txt = f.getText('UTF-8')
                String fixed = txt.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                                  .replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
                if (fixed != txt) f.setText(fixed, 'UTF-8')
            }
        }
        stamp.text = aarFile.absolutePath + '@' + aarFile.lastModified()
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = onClasspath
    File res = new File(dir, 'res')
    boolean hasRes = res.isDirectory() && res.list().length > 0
    if (hasRes) libRes << res
    File man = new File(dir, 'AndroidManifest.xml')
    if (man.isFile()) {
        String pkg = dbf.newDocumentBuilder().parse(man).documentElement.getAttribute('package')
        File rtxt = new File(dir, 'R.txt')
        if (pkg && (hasRes || (rtxt.isFile() && rtxt.length() > 0))) libPackages << pkg
        if (pkg) libManifests[pkg] = man
    }
}

// ---------------------------------------------------------------- 2. manifest for tests
// A small manifest merger: the app manifest wins; library <activity>, <activity-alias>,
// <service>, <receiver>, <provider> and <uses-permission> are added; library elements with
// the same android:name are folded together (their <meta-data> children merged, as for
// androidx.startup's InitializationProvider); ${applicationId} is replaced. tools:node="remove"
// in the app manifest (on a component or on a <meta-data> inside one) keeps that element out.
final String TOOLS_NS = 'http://schemas.android.com/tools'
final List<String> COMPONENTS = ['activity', 'activity-alias', 'service', 'receiver', 'provider']
def appDoc = dbf.newDocumentBuilder().parse(appManifest)
def appRoot = appDoc.documentElement
String appPackage = appRoot.getAttribute('package')
def appApp = appDoc.getElementsByTagName('application').item(0)
def fqcn = { String pkg, String n -> n.startsWith('.') ? pkg + n : (n.contains('.') ? n : pkg + '.' + n) }
def children = { el, String tag -> (0..<el.childNodes.length).collect { el.childNodes.item(it) }
        .findAll { it.nodeType == org.w3c.dom.Node.ELEMENT_NODE && (tag == null || it.tagName == tag) } }
def components = [:]      // name -> element in appDoc
def removed = [] as Set   // names (or "component|meta-data name") the app removes
COMPONENTS.each { tag ->
    children(appApp, tag).each { el ->
        String n = fqcn(appPackage, el.getAttributeNS(ANDROID_NS, 'name'))
        if (el.getAttributeNS(TOOLS_NS, 'node') == 'remove') { removed << n; appApp.removeChild(el); return }
        components[n] = el
        children(el, 'meta-data').each { md ->
            if (md.getAttributeNS(TOOLS_NS, 'node') == 'remove') {
                removed << n + '|' + md.getAttributeNS(ANDROID_NS, 'name'); el.removeChild(md)
            }
        }
    }
}
def permissions = children(appRoot, 'uses-permission').collect { it.getAttributeNS(ANDROID_NS, 'name') } as Set
def fixPlaceholders
fixPlaceholders = { el ->
    def attrs = el.attributes
    for (int i = attrs.length - 1; i >= 0; i--) {
        def at = attrs.item(i)
        if (at.namespaceURI == TOOLS_NS) { el.removeAttributeNode(at); continue }
        if (at.value.contains('${applicationId}')) at.value = at.value.replace('${applicationId}', appPackage)
    }
    children(el, null).each { fixPlaceholders(it) }
}
int merged = 0
libManifests.each { pkg, File man ->
    def doc = dbf.newDocumentBuilder().parse(man)
    children(doc.documentElement, 'uses-permission').each { up ->
        String n = up.getAttributeNS(ANDROID_NS, 'name')
        if (permissions.add(n)) {
            def c = appDoc.importNode(up, true); fixPlaceholders(c)
            appRoot.insertBefore(c, appApp)
        }
    }
    def libApp = doc.getElementsByTagName('application').item(0)
    if (libApp == null) return
    COMPONENTS.each { tag ->
        children(libApp, tag).each { el ->
            String n = fqcn(pkg, el.getAttributeNS(ANDROID_NS, 'name'))
            if (n in removed) return
            def existing = components[n]
            if (existing == null) {
                def c = appDoc.importNode(el, true)
                c.setAttributeNS(ANDROID_NS, 'android:name', n)
                children(c, 'meta-data').each { md ->
                    if ((n + '|' + md.getAttributeNS(ANDROID_NS, 'name')) in removed) c.removeChild(md)
                }
                fixPlaceholders(c)
                appApp.appendChild(c); components[n] = c; merged++
            } else {
                def have = children(existing, 'meta-data').collect { it.getAttributeNS(ANDROID_NS, 'name') } as Set
                children(el, 'meta-data').each { md ->
                    String mn = md.getAttributeNS(ANDROID_NS, 'name')
                    if (mn in have || (n + '|' + mn) in removed) return
                    def c = appDoc.importNode(md, true); fixPlaceholders(c)
                    existing.appendChild(c); have << mn
                }
            }
        }
    }
}
androidOut.mkdirs()
File testManifest = new File(androidOut, 'AndroidManifest.xml')
def tf = TransformerFactory.newInstance().newTransformer()
tf.setOutputProperty(OutputKeys.INDENT, 'yes')
testManifest.withOutputStream { os -> tf.transform(new DOMSource(appDoc), new StreamResult(os)) }

// ---------------------------------------------------------------- 3. aapt
File resApk = new File(androidOut, 'resources.ap_')
genR.deleteDir(); genR.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', testManifest.path, '-I', frameworkRes, '-J', genR.path, '-F', resApk.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
libRes.each { cmd += ['-S', it.path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
def extra = (libPackages + 'ru.norbetia.shared').findAll { it != appPackage }   // + R for the app's shared code (fonts)
if (extra) cmd += ['--extra-packages', extra.join(':')]
log.debug('aapt: ' + cmd.join(' '))
def proc = new ProcessBuilder(cmd as List<String>).redirectErrorStream(true).start()
String aaptOut = proc.inputStream.text
int rc = proc.waitFor()
if (rc != 0) {
    log.error(aaptOut)
    throw new IllegalStateException("aapt failed (exit ${rc}); command: ${cmd.join(' ')}")
}
if (aaptOut.trim()) log.debug(aaptOut)
project.addCompileSourceRoot(genR.path)

// ---------------------------------------------------------------- 4. test_config.properties
File cfg = new File(testCfgRoot, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def tc = new Properties()
tc.setProperty('android_merged_manifest', testManifest.absolutePath)
tc.setProperty('android_resource_apk', resApk.absolutePath)
tc.setProperty('android_custom_package', appPackage)
if (appAssets.isDirectory()) tc.setProperty('android_merged_assets', appAssets.absolutePath)
cfg.withOutputStream { tc.store(it, 'written by tools/android-prepare.groovy') }
if (!project.testResources.any { it.directory == testCfgRoot.path }) {
    def r = new Resource(); r.directory = testCfgRoot.path
    project.addTestResource(r)
}
log.info("android-prepare: ${aarCount} AARs on the class path, ${libRes.size()} res dirs, " +
        "R for ${extra.size() + 1} packages, ${merged} library components merged, " +
        "${System.currentTimeMillis() - t0} ms")
