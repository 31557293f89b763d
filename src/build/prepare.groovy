// Build step (generate-sources): puts AAR classes on the class path, makes R with aapt,
// and lays out the sources that the build compiles (src/main/java less excluded-sources.txt).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.objectweb.asm.*
import java.util.zip.*

def base = project.basedir
def target = new File(project.build.directory)
def work = new File(target, 'aar')
work.mkdirs()

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << zf.getInputStream(e) }
        }
    }
}

// aapt v1 (Android 10) rejects some newer resource syntax: rewrite a copy.
def macros = [:]
def fixValues = { String text ->
    text = text.replaceAll(/(?s)\s*<macro name="[^"]+">[^<]*<\/macro>/, '')
    text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    text = text.replaceAll(/<id name="([^"]+)">[^<]*<\/id>/, '<item type="id" name="$1"/>')
    text = text.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
    text = text.replaceAll(/<attr format="[^"]*" (name="android:[^"]+")/, '<attr $1')
    text = text.replaceAll(/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
    text = text.replaceAll(/(?m)^\s*<item name="android:(lStar|fontVariationSettings|textFontWeight|dialogCornerRadius|windowLayoutInDisplayCutoutMode|ttcIndex|fontProviderSystemFontFamily|accessibilityDataSensitive)"[^>]*>[^<]*<\/item>\s*$/, '')
    text = text.replaceAll(/(?m)^\s*<(attr|enum|flag) name="android:(lStar|fontVariationSettings|textFontWeight|dialogCornerRadius|ttcIndex|fontProviderSystemFontFamily|accessibilityDataSensitive)"\s*\/>\s*$/, '')
    text = text.replaceAll(/"\?android:attr\/(textColorTertiary|colorError)"/, '"?attr/colorControlNormal"')
    return text
}
def fixTree
fixTree = { File from, File to ->
    from.eachFile { f ->
        def t = new File(to, f.name)
        if (f.directory) {
            if (f.name =~ /-v(3\d)\b/) return   // newer than the framework aapt builds against
            t.mkdirs(); fixTree(f, t); return
        }
        if (f.name.endsWith('.xml')) {
            def text = f.getText('UTF-8')
            if (!from.name.startsWith('values')) text = text.replaceAll(/"@id\//, '"@+id/')
            for (int i = 0; i < 3; i++) text = text.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, n -> macros[n] ?: all }
            if (from.name.startsWith('values')) text = fixValues(text)
            text = text.replaceAll(/android:lStar="[^"]*"/, '')
            t.setText(text, 'UTF-8')
        } else {
            t.bytes = f.bytes
        }
    }
}

// The app's adapters override RecyclerView.Adapter's notify* methods (written against a copy of
// RecyclerView where they are not final): clear their final flag in the AAR's classes.
def openNotifyMethods = { byte[] bytes ->
    def writer = new ClassWriter(0)
    new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
        MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
            if (name.startsWith('notify')) access &= ~Opcodes.ACC_FINAL
            return super.visitMethod(access, name, desc, sig, exc)
        }
    }, 0)
    return writer.toByteArray()
}

def resDirs = []
def assetDirs = []
def libs = [:]   // package -> R.txt
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(work, "${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.done')
    if (!stamp.exists()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        def merged = new File(dir, 'merged.jar')
        def seen = [] as Set
        new ZipOutputStream(new FileOutputStream(merged)).withCloseable { zos ->
            def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
            jars.findAll { it.exists() }.each { j ->
                new ZipFile(j).withCloseable { zf ->
                    zf.entries().each { e ->
                        if (e.directory || !seen.add(e.name)) return
                        zos.putNextEntry(new ZipEntry(e.name))
                        if (e.name == 'androidx/recyclerview/widget/RecyclerView$Adapter.class') {
                            zos.write(openNotifyMethods(zf.getInputStream(e).bytes))
                        } else {
                            zos << zf.getInputStream(e)
                        }
                        zos.closeEntry()
                    }
                }
            }
        }
        def res = new File(dir, 'res')
        macros.clear()
        if (res.directory) res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
                f.getText('UTF-8').findAll(/<macro name="([^"]+)">([^<]*)<\/macro>/) { all, n, v -> macros[n] = v.trim() }
        }
        if (res.directory) { def fixed = new File(dir, 'res-fixed'); fixed.mkdirs(); fixTree(res, fixed) }
        stamp.text = 'ok'
    }
    a.file = new File(dir, 'merged.jar')
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.extension = 'jar'
    handler.language = 'java'
    a.artifactHandler = handler
    def fixed = new File(dir, 'res-fixed')
    if (fixed.directory && fixed.list().length > 0) resDirs << fixed
    def assets = new File(dir, 'assets')
    if (assets.directory) assetDirs << assets
    def manifest = new File(dir, 'AndroidManifest.xml')
    def rtxt = new File(dir, 'R.txt')
    if (manifest.exists() && rtxt.exists() && rtxt.length() > 0) {
        def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
        libs[pkg] = rtxt
    }
}

// Sources that the build compiles.
def src = new File(base, 'src/main/java')
def excluded = [] as Set
def list = new File(base, 'excluded-sources.txt')
if (list.exists()) list.eachLine { l ->
    def p = l.trim()
    if (p && !p.startsWith('#')) excluded << p.split(/\s+/)[0]
}
def buildSrc = new File(target, 'generated-sources/build-src')
buildSrc.deleteDir(); buildSrc.mkdirs()
src.eachFileRecurse { f ->
    if (!f.file) return
    def rel = base.toPath().relativize(f.toPath()).toString().replace('\\', '/')
    if (excluded.contains(rel)) return
    def t = new File(buildSrc, src.toPath().relativize(f.toPath()).toString())
    t.parentFile.mkdirs()
    t.bytes = f.bytes
}

// R from the app's resources and the AARs'.
def gen = new File(target, 'generated-sources/aapt')
def out = new File(target, 'aapt')
gen.deleteDir(); gen.mkdirs(); out.mkdirs()
def frameworkRes = project.properties['framework.res']
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path, '-I', frameworkRes,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
assetDirs.each { cmd += ['-A', it.path] }
cmd += ['-J', gen.path, '--output-text-symbols', out.path, '-F', new File(out, 'resources.ap_').path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException('aapt failed:\n' + err)

def ids = [:]
new File(out, 'R.txt').eachLine { l ->
    def m = l =~ /^(\S+) (\S+) (\S+) (.*)$/
    if (m) ids[m[0][2] + '/' + m[0][3]] = [m[0][1], m[0][4]]
}
libs.each { pkg, rtxt ->
    if (pkg == 'app.rbmain.a') return
    def byType = [:].withDefault { [] }
    rtxt.eachLine { l ->
        def m = l =~ /^(\S+) (\S+) (\S+) (.*)$/
        if (!m) return
        def (kind, type, name) = [m[0][1], m[0][2], m[0][3]]
        def v = ids[type + '/' + name]
        if (v) byType[type] << "public static ${kind} ${name} = ${v[1]};"
    }
    def f = new File(gen, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    def sb = new StringBuilder("package ${pkg};\npublic final class R {\n")
    byType.each { type, lines -> sb << "public static final class ${type} {\n" << lines.join('\n') << "\n}\n" }
    sb << '}\n'
    f.text = sb.toString()
}
project.compileSourceRoots.clear()
project.addCompileSourceRoot(buildSrc.path)
project.addCompileSourceRoot(gen.path)
if (new File(base, 'stubs').directory) project.addCompileSourceRoot(new File(base, 'stubs').path)
new File(target, 'classpath.txt').text = project.artifacts.collect { it.file.path }.join(File.pathSeparator)
